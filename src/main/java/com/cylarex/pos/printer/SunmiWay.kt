/*
 * Drives the POS's built-in printer by binding to the vendor's AIDL service through a ServiceDoor
 * and calling IWoyouService on the binder it yields. Construction builds the bind intent and
 * starts a background wait of up to three seconds, so later calls may find the binder already
 * there. Each printer call re-wraps the current binder through svc, and any call that finds none
 * falls back to door.error or a fixed message. Results come back as strings, with "ok" meaning
 * success.
 */
package com.cylarex.pos.printer

import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * The printer built into the POS — Sunmi raises it through a small
 * service that lives inside the POS itself.
 */
class SunmiWay(private val ctx: Context) : BuiltInWay {
    private val door: ServiceDoor

    /**
     * The intent names both the service package and its interface action; the wait thread's result
     * is dropped, and connect() waits again with its own timeout.
     */
    init {
        val intent = Intent()
        intent.`package` = PKG
        intent.action = "woyou.aidlservice.jiuiv5.IWoyouService"
        door = ServiceDoor(ctx, intent)
        Thread { door.await(3_000) }.start()
    }

    override val id = "sunmi"
    override val label = "Sunmi"

    /**
     * Exposes the bare binder, null whenever door holds none.
     */
    val raw get() = door.binder

    private val svc: IWoyouService?
        get() {
            val b = door.binder ?: return null
            return try {
                // Any failure while wrapping the binder becomes null, so callers report it the
                // same way as a missing service.
                IWoyouService.Stub.asInterface(b)
            } catch (e: Throwable) {
                null
            }
        }

    /** True when the POS has the printer's service at all. */
    override fun present() = installed(ctx, PKG)

    /**
     * Null means connected: with timeoutMs 1000, a true from door.await gives null, while false
     * gives door.error if set, else the fixed text.
     */
    override fun connect(timeoutMs: Long): String? =
        if (door.await(timeoutMs)) null else door.error ?: "the Sunmi printer service did not answer"

    override fun info(): String {
        val s = svc ?: return door.error ?: "no built-in printer service"
        return try {
            "${s.getPrinterModal() ?: "?"} · sn ${s.getPrinterSerialNo() ?: "?"} " +
                "· service ${s.getServiceVersion() ?: "?"}"
        } catch (e: Throwable) {
            "the printer service answered oddly: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Sends the bytes as RAW data and waits briefly for the service's
     * callback; no answer in time counts as success.
     */
    override fun print(bytes: ByteArray): String {
        val s = svc ?: return door.error ?: "no built-in printer on this device"
        // A failed reset is swallowed so the bytes are still sent.
        try {
            s.printerInit(null)
        } catch (e: Throwable) {
        }
        return try {
            // offer never blocks, so results past the fourth are dropped, and only the first
            // queued result is read below.
            val done = ArrayBlockingQueue<String>(4)
            s.sendRAWData(bytes, object : ICallback.Stub() {
                override fun onRunResult(isSuccess: Boolean) {
                    done.offer(if (isSuccess) "ok" else "printer said: failed")
                }

                override fun onReturnString(result: String?) {
                    done.offer("printer said: ${result ?: ""}")
                }

                override fun onRaiseException(code: Int, msg: String?) {
                    done.offer("printer error $code: ${msg ?: ""}")
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    done.offer(if (code == 0) "ok" else "print result $code: ${msg ?: ""}")
                }
            })
            done.poll(2, TimeUnit.SECONDS) ?: "ok"
        } catch (e: Throwable) {
            "built-in printer: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /** Print plain text straight on the POS's own printer. */
    fun printPlain(text: String): String {
        val s = svc ?: return door.error ?: "no built-in printer on this device"
        try {
            s.printerInit(null)
        } catch (e: Throwable) {
        }
        return try {
            // Three trailing newlines feed the paper past the last line; characters outside ASCII
            // turn into '?' in the bytes.
            val raw = (text + "\n\n\n").toByteArray(Charsets.US_ASCII)
            // With no callback, "ok" means only that this call returned without throwing.
            s.sendRAWData(raw, null)
            "ok"
        } catch (e: Throwable) {
            "built-in printer: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    fun close() {
        door.close()
    }

    companion object {
        const val PKG = "woyou.aidlservice.jiuiv5"
    }
}
