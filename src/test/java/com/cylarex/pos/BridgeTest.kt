package com.cylarex.pos

import android.Manifest
import android.content.pm.PackageInfo
import android.hardware.usb.UsbManager
import android.util.Base64
import com.cylarex.pos.host.IminPrinter
import com.cylarex.pos.host.IposPrinter
import com.cylarex.pos.host.SunmiPrinter
import com.cylarex.pos.host.UsbPrinter
import com.cylarex.pos.host.plugIn
import com.cylarex.pos.host.till
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val slip = "\u001b@\nOrder 1042\nPad thai x2\n\n".toByteArray()
    private val b64 = Base64.encodeToString(slip, Base64.NO_WRAP)

    private fun detect(bridge: PrinterBridge, csv: String) = JSONObject(bridge.detect(csv))
    private fun tried(j: JSONObject) = (0 until j.getJSONArray("tried").length()).map {
        j.getJSONArray("tried").getJSONArray(it).let { p -> p.getString(0) + ": " + p.getString(1) }
    }

    @Test fun detectsThePrinterOrSaysWhyNot() {
        till(app, "ipos")
        val bridge = PrinterBridge(app).apply { hasBuiltIn() }
        val found = detect(bridge, "sunmi,imin,ipos,bt-inner,usb")
        assertEquals("ipos", found.getString("way"))
        assertEquals("Built-in printer (iPos)", found.getString("name"))
        assertEquals(listOf("sunmi: not on this POS", "imin: not on this POS"), tried(found))
        assertTrue(bridge.hasBuiltIn())
        assertEquals("ipos", bridge.way())
        assertEquals("Built-in printer (iPos)", bridge.name())
        assertEquals("iPos printer service · status 0", bridge.info())
        assertEquals("2.4 (15)", bridge.version())

        shadowOf(app.packageManager).deletePackage("com.iposprinter.iposprinterservice")
        val none = detect(bridge, "sunmi,imin,ipos,bt-inner,usb")
        assertFalse(none.getBoolean("found"))
        assertEquals("no printer of its own that Tillwise can use", none.getString("why"))
        // The way chosen last time is looked at first, then the others in order.
        assertEquals(listOf("ipos", "sunmi", "imin", "bt-inner", "usb").map { "$it: not on this POS" }, tried(none))
        assertEquals("", bridge.way())
        assertEquals("This device", bridge.name())
    }

    @Test fun detectorRules() {
        till(app, "bt-inner"); plugIn(app, "usb")
        val bridge = PrinterBridge(app).apply { hasBuiltIn() }
        // Allowlist: the ways not allowed are not looked at; "sunmi" always is.
        assertEquals(listOf("sunmi: not on this POS"), tried(detect(bridge, "usb")))
        assertEquals("usb", bridge.way())
        // The way chosen last time is looked at first.
        assertEquals("usb", detect(bridge, "bt-inner,usb").getString("way"))
        // A maker's service that is installed but does not answer is not absent: it is the reason.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.imin.printerservice" })
        val j = detect(bridge, "imin,bt-inner")
        assertEquals("bt-inner", j.getString("way"))
        assertEquals(listOf("sunmi: not on this POS", "imin: the iMin printer service did not answer"), tried(j))
    }

    @Test fun savesTheAllowlistAndAlwaysAddsSunmi() {
        till(app, "usb")
        assertEquals("usb", detect(PrinterBridge(app), "usb, fax").getString("way"))
        assertTrue(PrinterBridge(app).hasBuiltIn())
        plugIn(app, "sunmi")
        assertEquals("sunmi", detect(PrinterBridge(app), "ipos").getString("way"))
    }

    @Test fun aNeedRaisedEarlyReachesOnNeedOnceSet() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val bridge = PrinterBridge(app).apply { hasBuiltIn() }
        assertEquals("bluetooth", detect(bridge, "bt-inner").getString("asking"))
        val asked = mutableListOf<String>()
        bridge.onNeed = { asked += it }
        assertEquals(listOf("bluetooth"), asked)
    }

    @Test fun keepsAWayThatStopsAnsweringUntilItIsGone() {
        val printer = till(app, "usb") as UsbPrinter
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val bridge = PrinterBridge(app)
        assertEquals("usb", detect(bridge, "usb").getString("way"))
        usb.revokePermission(printer.device, app.packageName)
        val held = detect(bridge, "usb")
        assertEquals("usb", held.getString("way"))
        assertEquals("usb: waiting for the yes to use the USB printer", tried(held)[0])
        assertEquals("the POS has not been allowed to use its USB printer", bridge.printBase64(b64))
        usb.removeUsbDevice(printer.device)
        assertFalse(detect(bridge, "usb").getBoolean("found"))
    }

    @Test fun waysAnswerTheirPrintersFailures() {
        val sunmi = till(app, "sunmi") as SunmiPrinter
        val bridge = PrinterBridge(app)
        detect(bridge, "sunmi")
        sunmi.fault = "out of paper"
        assertEquals("printer error -1: out of paper", bridge.printBase64(b64))
    }

    @Test fun iposRefusesWithoutPaper() {
        val ipos = till(app, "ipos") as IposPrinter
        val bridge = PrinterBridge(app)
        detect(bridge, "ipos")
        ipos.status = 1
        assertEquals("the printer is out of paper", bridge.printBase64(b64))
        assertEquals(0, ipos.received().size)
    }

    @Test fun iminOpensThePrinterAgainAfterAFailedSend() {
        val imin = till(app, "imin") as IminPrinter
        val bridge = PrinterBridge(app)
        detect(bridge, "imin")
        assertEquals("ok", bridge.printBase64(b64))
        imin.restart()
        assertTrue(bridge.printBase64(b64).startsWith("iMin printer: "))
        assertEquals("ok", bridge.printBase64(b64))
        assertArrayEquals(slip + slip, imin.received())
    }

    @Test fun usbSendsALargeSlipWhole() {
        val usb = till(app, "usb")!!
        val bridge = PrinterBridge(app)
        detect(bridge, "usb")
        val big = ByteArray(40_000) { (it % 251).toByte() }
        assertEquals("ok", bridge.printBase64(Base64.encodeToString(big, Base64.NO_WRAP)))
        assertArrayEquals(big, usb.received())
    }

    @Test fun probesTheSunmiService() {
        till(app, "sunmi")
        val bridge = PrinterBridge(app)
        detect(bridge, "sunmi")
        val lines = bridge.probe().lines()
        assertEquals("descriptor: woyou.aidlservice.jiuiv5.IWoyouService", lines[0])
        assertEquals("1: \"1.0 (stand-in)\"", lines[1])
        assertEquals("3: \"Stand-in printer\"", lines[3])
        assertEquals("4: void", lines[4])
        assertEquals("24: —", lines[24])
    }

    @Test fun printsToANetworkPrinter() {
        val bridge = PrinterBridge(app)
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { listener ->
            val got = Thread { listener.accept().use { s -> assertArrayEquals(slip, s.getInputStream().readBytes()) } }
            var failed: Throwable? = null
            got.setUncaughtExceptionHandler { _, e -> failed = e }
            got.start()
            assertEquals("ok", bridge.printToHost("127.0.0.1", listener.localPort, b64))
            got.join(5_000)
            failed?.let { throw it }
            assertTrue(bridge.probeHost("127.0.0.1", listener.localPort))
        }
        val closed = ServerSocket(0).use { it.localPort }
        assertFalse(bridge.probeHost("127.0.0.1", closed))
        assertTrue(bridge.printToHost("127.0.0.1", closed, b64).startsWith("127.0.0.1:$closed — "))
    }

    @Test fun scansOnlyPrivateRanges() {
        val bridge = PrinterBridge(app)
        // Refused before any connection: a range that is not private, and malformed prefixes.
        for (prefix in listOf("127.0.0", "300.1.1", "a.b.c", "10.1")) assertEquals("[]", bridge.scanSubnet(prefix, 9100, 100))
        val here = bridge.localAddress()
        assertTrue(here, here.isEmpty() || here.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")))
    }
}
