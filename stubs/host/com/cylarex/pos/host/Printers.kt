package com.cylarex.pos.host

// Stand-ins for the printers of the till that these machines lack. Each takes the bytes that the
// app's printer way sends it and keeps them, readable through [Paper.received].

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.cylarex.pos.printer.BluetoothInnerWay
import com.iposprinter.iposprinterservice.IPosPrinterCallback
import com.iposprinter.iposprinterservice.IPosPrinterService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/** A printer stand-in: what it has printed so far. */
interface Paper {
    fun received(): ByteArray
}

/** Puts the printer [way] ("sunmi", "imin", "ipos", "bt-inner", "usb"; anything else: none) on the till. */
fun plugIn(app: Application, way: String): Paper? = when (way) {
    "sunmi" -> SunmiPrinter().also { it.answer(app, Intent().setPackage(SUNMI).setAction("$SUNMI.IWoyouService")) }
    "imin" -> IminPrinter().also {
        it.answer(app, Intent("com.imin.printerservice.NeoPrinterService").setComponent(ComponentName(IMIN,
            "com.imin.printerservice.core.ApiAdapterManager.NeoPrinterService")))
    }
    "ipos" -> IposPrinter().also { it.answer(app, Intent().setPackage(IPOS).setAction("$IPOS.IPosPrintService")) }
    "bt-inner" -> InnerPrinter(app)
    "usb" -> UsbPrinter(app)
    else -> null
}

private const val SUNMI = "woyou.aidlservice.jiuiv5"
private const val IMIN = "com.imin.printerservice"
private const val IPOS = "com.iposprinter.iposprinterservice"

/** Installs the printer service's package and answers a bind of [intent] with this binder. */
private fun IBinder.answer(app: Application, intent: Intent) {
    val pkg = intent.`package` ?: intent.component!!.packageName
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        intent.component ?: ComponentName(pkg, "$pkg.PrinterService"), this)
}

/** Stands in for the printer service of a Sunmi terminal: prints raw data and answers through the callback. */
class SunmiPrinter : IWoyouService.Stub(), Paper {
    private val paper = ByteArrayOutputStream()
    /** Set to a reason to have the printer raise it instead of printing. */
    @Volatile var fault: String? = null

    override fun getServiceVersion() = "1.0 (stand-in)"
    override fun getPrinterSerialNo() = "STANDIN-0001"
    override fun getPrinterModal() = "Stand-in printer"
    override fun printerInit(callback: ICallback?) { callback?.onRunResult(true) }

    override fun sendRAWData(data: ByteArray?, callback: ICallback?) {
        fault?.let { callback?.onRaiseException(-1, it); return }
        synchronized(paper) { paper.write(data ?: ByteArray(0)) }
        callback?.onRunResult(true)
    }

    override fun received(): ByteArray = synchronized(paper) { paper.toByteArray() }
}

/**
 * Stands in for the iMin printer service: a binder that opens the printer on call 1 and answers
 * its handle, and prints raw bytes sent on call 25 with that handle.
 */
class IminPrinter : Binder(), Paper {
    private val paper = ByteArrayOutputStream()
    @Volatile private var handle = 0
    private var opened = 0

    /** The printer service restarts: the handle it gave before is no longer taken. */
    fun restart() { handle = 0 }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != OPEN && code != SEND) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESC)
        if (code == OPEN) {
            data.readString()
            handle = ++opened
            reply?.writeNoException(); reply?.writeInt(handle)
            return true
        }
        val h = data.readInt()
        val bytes = data.createByteArray() ?: ByteArray(0)
        if (h == 0 || h != handle) {
            reply?.writeException(IllegalStateException("no printer is open under handle $h"))
        } else {
            synchronized(paper) { paper.write(bytes) }
            reply?.writeNoException()
        }
        return true
    }

    override fun received(): ByteArray = synchronized(paper) { paper.toByteArray() }

    private companion object {
        const val DESC = "com.imin.printer.INeoPrinterService"
        const val OPEN = 1
        const val SEND = 25
    }
}

/** Stands in for the iPos printer service: queues raw data and prints it on perform-print, if its status allows. */
class IposPrinter : IPosPrinterService.Stub(), Paper {
    private val paper = ByteArrayOutputStream()
    private val queued = ByteArrayOutputStream()
    /** 0 ready, 1 out of paper, 2 or 3 too hot. */
    @Volatile var status = 0

    override fun getPrinterStatus() = status

    override fun printRawData(rawPrintData: ByteArray?, callback: IPosPrinterCallback?) {
        synchronized(paper) { queued.write(rawPrintData ?: ByteArray(0)) }
        callback?.onRunResult(true)
    }

    override fun printerPerformPrint(feedlines: Int, callback: IPosPrinterCallback?) {
        val ok = status == 0
        synchronized(paper) {
            if (ok) paper.write(queued.toByteArray())
            queued.reset()
        }
        callback?.onRunResult(ok)
    }

    override fun received(): ByteArray = synchronized(paper) { paper.toByteArray() }
}

/** Stands in for the terminal's inner printer, paired over Bluetooth as "InnerPrinter": reads its SPP socket. */
class InnerPrinter(app: Application) : Paper {
    private val paper = ByteArrayOutputStream()
    private val sink = adapter(app).let { adapter ->
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName(BluetoothInnerWay.NAME)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(device.createRfcommSocketToServiceRecord(BluetoothInnerWay.SPP)).outputStreamSink
    }

    init {
        Thread {
            val buf = ByteArray(4096)
            while (true) {
                val n = try { sink.read(buf) } catch (e: IOException) {
                    // The writing thread has ended ("Pipe broken"): wait for the next job.
                    if (e.message == "Pipe closed") -1 else { Thread.sleep(20); 0 }
                }
                if (n < 0) break
                synchronized(paper) { paper.write(buf, 0, n) }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Waits until what was written on the link has been read. */
    override fun received(): ByteArray {
        val until = System.currentTimeMillis() + 2_000
        while (sink.available() > 0 && System.currentTimeMillis() < until) Thread.sleep(10)
        Thread.sleep(50)
        return synchronized(paper) { paper.toByteArray() }
    }
}

/** Stands in for a USB receipt printer on the till's cable: a printer-class interface with a bulk OUT endpoint. */
class UsbPrinter(app: Application) : Paper {
    private val paper = ByteArrayOutputStream()
    private val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
    val device: UsbDevice

    init {
        val printer = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
            .apply { setEndpoints(arrayOf(endpoint)) }
        val config = UsbConfiguration(1, "printer", 0, 50).apply { setInterfaces(arrayOf(printer)) }
        device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0fe6, 0x811e, 0, 0, 0, "Stand-in",
            "Receipt printer", "1.0", arrayOf(config), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "0001" })
        cable[endpoint] = this
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    }

    fun take(buffer: ByteArray, offset: Int, length: Int) = synchronized(paper) { paper.write(buffer, offset, length) }

    override fun received(): ByteArray = synchronized(paper) { paper.toByteArray() }

    companion object {
        val cable = ConcurrentHashMap<UsbEndpoint, UsbPrinter>()
    }
}

/** Stands in for the USB link: a bulk transfer to a [UsbPrinter]'s endpoint reaches that printer. */
@Implements(UsbDeviceConnection::class)
class UsbCable : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val printer = UsbPrinter.cable[endpoint] ?: return -1
        printer.take(buffer, offset, length)
        return length
    }
}
