/*
 * Binds to another app's service with BIND_AUTO_CREATE and lets callers block until
 * onServiceConnected delivers a binder and releases the latch. On disconnect the bound flag drops
 * and a fresh latch is made, so the next await binds again and waits anew. Bind failures are
 * stored in error and make await return false.
 */
package com.cylarex.pos.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A bound connection to another app's service. A failure to bind is reported
 * through [error], never thrown.
 */
class ServiceDoor(private val ctx: Context, private val intent: Intent) {
    @Volatile var binder: IBinder? = null
        private set
    private var bound = false
    @Volatile var error: String? = null
        private set
    @Volatile private var latch = CountDownLatch(1)

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            binder = b; latch.countDown()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null; synchronized(this@ServiceDoor) { bound = false; latch = CountDownLatch(1) }
        }
    }

    /** Bind if needed and wait until the service is connected. */
    fun await(timeoutMs: Long): Boolean {
        // A live binder skips both the bind and the wait.
        if (binder?.isBinderAlive == true) return true
        val l = synchronized(this) {
            if (!bound) {
                latch = CountDownLatch(1)
                bound = try {
                    ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE)
                } catch (e: Throwable) { error = e.message; false }
                if (!bound) { error = error ?: "the printer service would not start"; return false }
            }
            latch
        }
        // A timeout or an interruption returns false, and so does a connection that delivered a
        // null binder.
        return try { l.await(timeoutMs, TimeUnit.MILLISECONDS) && binder != null }
        catch (e: InterruptedException) { false }
    }

    fun close() {
        try { if (bound) ctx.unbindService(conn) } catch (_: Throwable) {}
        bound = false; binder = null
    }
}
