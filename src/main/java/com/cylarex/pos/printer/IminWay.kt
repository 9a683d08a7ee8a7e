/*
 * Drives the iMin built-in printer through hand-built binder transactions to one fixed service
 * component, with ServiceDoor owning the bind. connect waits for the bind and then asks the
 * service, through the INIT call, for a numbered handle. print reuses that handle or fetches one
 * on demand, then sends the whole job in one SEND_RAW transaction. A failed print clears the
 * handle, so the next print runs INIT again. Every transaction goes through call, which writes the
 * interface token, shifts the code by FIRST_CALL_TRANSACTION and reads back an optional int.
 */
package com.cylarex.pos.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Parcel

/**
 * iMin built-in printer, reached through its own binder conversation. The
 * printer service hands over a small numbered handle when it starts; raw
 * bytes go in whole through the same reply-carrying call.
 */
class IminWay(private val ctx: Context) : BuiltInWay {

    override val id = "imin"
    override val label = "iMin"
    private val door =
        ServiceDoor(ctx, Intent("com.imin.printerservice.NeoPrinterService").apply {
            component = ComponentName("com.imin.printerservice",
                "com.imin.printerservice.core.ApiAdapterManager.NeoPrinterService")
        })
    /**
     * Null until INIT succeeds, and reset to null after a failed print so that the next print asks
     * for a fresh handle.
     */
    @Volatile private var handle: Int? = null

    override fun present() = installed(ctx, PKG)

    override fun connect(timeoutMs: Long): String? {
        if (!door.await(timeoutMs)) return door.error ?: "the iMin printer service did not answer"
        return try {
            handle = initPrinter(door.binder!!)
            null
        } catch (e: Throwable) {
            "iMin printer: " + (e.message ?: e.javaClass.simpleName)
        }
    }

    override fun info(): String? = if (handle != null) "iMin printer service" else (door.error ?: "no built-in printer service")

    override fun print(bytes: ByteArray): String {
        val b = door.binder ?: return "the iMin printer is not connected"
        return try {
            val h = handle ?: initPrinter(b).also { handle = it }
            call(b, SEND_RAW) { p ->
                p.writeInt(h); p.writeByteArray(bytes); p.writeStrongBinder(null)
            }
            "ok"
        } catch (e: Throwable) {
            handle = null
            "iMin printer: " + (e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * A reply with no int throws, and so does a negative one, so a returned handle is always zero
     * or more.
     */
    private fun initPrinter(b: IBinder): Int =
        (call(b, INIT) { p -> p.writeString(ctx.packageName); p.writeStrongBinder(null) }
            ?: throw IllegalStateException("the printer gave no handle"))
            .let { h -> if (h < 0) throw IllegalStateException("the printer did not start ($h)") else h }

    private fun call(b: IBinder, code: Int, args: (Parcel) -> Unit): Int? {
        val send = Parcel.obtain(); val back = Parcel.obtain()
        try {
            send.writeInterfaceToken(DESC)
            args(send)
            // The constants count the service's calls from zero; binder codes start at
            // FIRST_CALL_TRANSACTION.
            if (!b.transact(IBinder.FIRST_CALL_TRANSACTION + code, send, back, 0))
                throw IllegalStateException("the printer did not take the call")
            back.readException()
            // If fewer than four bytes are left after the exception header, the call returned no
            // int, so null is returned instead of reading past the end.
            return if (back.dataAvail() >= 4) back.readInt() else null
        } finally { send.recycle(); back.recycle() }
    }

    fun close() = door.close()

    private companion object {
        const val PKG = "com.imin.printerservice"
        const val DESC = "com.imin.printer.INeoPrinterService"
        const val INIT = 0
        const val SEND_RAW = 24
    }
}
