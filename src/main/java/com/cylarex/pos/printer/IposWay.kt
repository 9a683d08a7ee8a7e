package com.cylarex.pos.printer

import android.content.Context
import android.content.Intent

import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.iposprinter.iposprinterservice.IPosPrinterService

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * iPos built-in printer. The printer service prints raw ESC/POS and reports
 * the job back by callback.
 */
class IposWay(private val ctx: Context) : BuiltInWay {

    override val id = "ipos"
    override val label = "iPos"
    private val door =
        ServiceDoor(ctx, Intent().apply {
            setPackage(PKG); action = "com.iposprinter.iposprinterservice.IPosPrintService"
        })

    private fun svc() = door.binder?.let { IPosPrinterService.Stub.asInterface(it) }

    override fun present() = installed(ctx, PKG)

    override fun connect(timeoutMs: Long): String? =
        if (door.await(timeoutMs)) null else (door.error ?: "the iPos printer service did not answer")

    override fun info(): String? {
        val s = svc() ?: return door.error ?: "no built-in printer service"
        // plain label if the status call fails
        return try { "iPos printer service · status " + s.getPrinterStatus() } catch (_: Throwable) { "iPos printer service" }
    }

    override fun print(bytes: ByteArray): String {
        val s = svc() ?: return "the iPos printer is not connected"
        // If the status call throws, printing goes ahead as if the status were zero.
        val status = try { s.getPrinterStatus() } catch (_: Throwable) { 0 }
        try {
            when (status) {
                1 -> return "the printer is out of paper"
                2, 3 -> return "the printer is too hot — wait a minute"
            }
            // Only the perform-print callback offers into this queue; it has room for four
            // results, so offer never blocks the binder thread.
            val done = ArrayBlockingQueue<String>(4)
            val printed = object : IPosPrinterCallback.Stub() {
                override fun onRunResult(isSuccess: Boolean) {
                    done.offer(if (isSuccess) "ok" else "printer said: failed")
                }
                override fun onReturnString(result: String?) {}
            }
            // The raw-data result is ignored; only the perform-print result below decides the
            // answer.
            s.printRawData(bytes, object : IPosPrinterCallback.Stub() {
                override fun onRunResult(isSuccess: Boolean) {}
                override fun onReturnString(result: String?) {}
            })
            // Printing starts only after the raw data is queued, and its outcome arrives through
            // printed.
            s.printerPerformPrint(0, printed)
            // wait up to three seconds for the print result; no answer counts as ok
            return done.poll(3, TimeUnit.SECONDS) ?: "ok"
        } catch (e: Throwable) {
            return "iPos printer: " + (e.message ?: e.javaClass.simpleName)
        }
    }

    fun close() = door.close()

    private companion object {
        const val PKG = "com.iposprinter.iposprinterservice"
    }
}
