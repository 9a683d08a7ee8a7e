/*
 * Sends raw bytes to a USB printer-class device attached to the POS through Android's UsbManager.
 * printer() picks the first device interface of the printer class that has a bulk OUT endpoint,
 * and the other methods call it afresh rather than keeping a device. Permission is only checked,
 * never requested: connect() and needsPermission() report the missing grant, and print() refuses
 * until it exists. Once the device is open, print() claims the interface, streams the bytes in
 * chunks and releases and closes the connection on every path.
 */
package com.cylarex.pos.printer

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

/**
 * A printer cabled straight into the POS over its USB port, driven
 * raw — no ticket format, no rendering. The bytes go in,
 * the paper comes out.
 */
class UsbWay(private val ctx: Context) : BuiltInWay {
    override val id = "usb"
    override val label = "USB"

    private val usb: UsbManager?
        get() = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** The first printer the POS can see on its cable, if any. */
    fun printer(): Triple<UsbDevice, UsbInterface, UsbEndpoint>? =
        try {
            // Devices are tried in map order; an interface without a bulk OUT endpoint is skipped
            // by the labelled return, so a later interface or device can still match.
            usb?.deviceList?.values?.firstNotNullOfOrNull { d ->
                (0 until d.interfaceCount).map { d.getInterface(it) }
                    .filter { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
                    .firstNotNullOfOrNull { ui ->
                        val ep = (0 until ui.endpointCount).map { ui.getEndpoint(it) }
                            .firstOrNull {
                                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                                    it.direction == UsbConstants.USB_DIR_OUT
                            } ?: return@firstNotNullOfOrNull null
                        Triple(d, ui, ep)
                    }
            }
        } catch (e: Throwable) {
            // Any exception while scanning reads as no printer.
            null
        }

    /** Largest piece handed to a single bulk transfer. */
    private companion object {
        const val CHUNK = 16384
    }

    fun needsPermission(): UsbDevice? {
        val (device, _, _) = printer() ?: return null
        // Returns null both when permission is granted and when UsbManager is unavailable, since
        // the comparison with false only holds when a manager exists.
        return if (usb?.hasPermission(device) == false) device else null
    }

    override fun present() = printer() != null

    /** Only reports whether Android's permission for the printer is still missing. */
    override fun connect(timeoutMs: Long) =
        if (needsPermission() != null) "waiting for the yes to use the USB printer" else null

    override fun info(): String {
        val device = printer()?.first ?: return "no USB printer"
        return "USB printer · ${device.manufacturerName ?: "?"} ${device.productName ?: ""}".trim()
    }

    override fun print(bytes: ByteArray): String {
        val (device, ui, ep) = printer() ?: return "the POS USB printer is not there"
        val man = usb ?: return "no USB on this POS"
        if (!man.hasPermission(device)) return "the POS has not been allowed to use its USB printer"
        val conn = man.openDevice(device) ?: return "the USB printer would not open"
        return try {
            // The true flag forces the claim away from any kernel driver; returns inside this try
            // still run the finally block.
            if (!conn.claimInterface(ui, true)) return "the USB printer is busy"
            var off = 0
            while (off < bytes.size) {
                // For 40,000 bytes this gives 16,384, 16,384 and 7,232 if each transfer takes all
                // it is offered; a shorter transfer just moves off by the amount sent.
                val n = minOf(CHUNK, bytes.size - off)
                // Each transfer waits at most 3000 ms, and a count of zero or less ends the print.
                val sent = conn.bulkTransfer(ep, bytes, off, n, 3000)
                if (sent <= 0) return "the USB printer stopped taking the ticket"
                off += sent
            }
            "ok"
        } catch (e: Throwable) {
            "USB printer: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Release failures are ignored so close() is still reached.
            try {
                conn.releaseInterface(ui)
            } catch (e: Throwable) {
            }
            conn.close()
        }
    }
}
