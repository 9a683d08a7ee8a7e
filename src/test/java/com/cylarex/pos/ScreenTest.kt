package com.cylarex.pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.cylarex.pos.host.SunmiPrinter
import com.cylarex.pos.host.till
import com.cylarex.pos.host.views
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val text = "\u001b@\nOrder 1042\n\nPad thai x2\n".toByteArray()

    private fun open() = Robolectric.buildActivity(GrabPrinterActivity::class.java).setup().get()
    private fun lines(a: GrabPrinterActivity) = views(a.window.decorView).filterIsInstance<TextView>().map { "${it.text}" }
    private fun press(a: GrabPrinterActivity, label: String) =
        views(a.window.decorView).filterIsInstance<Button>().first { it.text.startsWith(label) }.performClick()

    private fun toast(): String {
        val until = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun opensWithStatusToggleAndNoSlips() {
        val shown = lines(open())
        assertTrue(shown.any { it.contains("\"DefaultBluetoothDeviceName\"") })
        assertTrue("Off · ปิดอยู่" in shown && "Turn on · เปิด" in shown && "None yet · ยังไม่มี" in shown)
        assertTrue(shown.any { it.startsWith("Let the delivery tablet find this POS") })
    }

    @Test fun turnsOnAfterTheGrantAndOffAgain() {
        val a = open()
        press(a, "Turn on")
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in asked.requestedPermissions)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(GrabPrinterService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(GrabPrinterService.isOn(app))

        press(a, "Turn off")
        assertEquals(GrabPrinterService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(GrabPrinterService.isOn(app))

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val b = open()
        press(b, "Turn on")
        val again = shadowOf(b).lastRequestedPermission
        b.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
            IntArray(again.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Bluetooth permission is needed for HERO Printer", ShadowToast.getTextOfLatestToast())
        assertFalse(GrabPrinterService.isOn(app))

        // Bluetooth granted, notifications refused for good, so the request is answered at once:
        // it turns on instead of asking again and again.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        press(b, "Turn on")
        assertTrue(GrabPrinterService.isOn(app))
    }

    @Test fun asksToBeDiscoverableForTwoMinutes() {
        val a = open()
        press(a, "Let the delivery tablet")
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.action)
        assertEquals(120, asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0))
    }

    @Test fun listsTheCaughtSlips() {
        val slip = GrabPrinterService.keep(app, text)
        Thread.sleep(5)
        val picture = GrabPrinterService.keep(app, byteArrayOf(0x1d, 0x76, 0x30, 0) + ByteArray(2048))
        File("${picture.path}.failed").writeText("the printer is out of paper")
        val a = open()
        val shown = lines(a)
        val day = SimpleDateFormat("dd/MM", Locale.US).format(Date())
        val at = shown.indexOfFirst { it.matches(Regex("$day \\d\\d:\\d\\d · 0\\.0 KB · text")) }
        assertTrue(shown.toString(), at >= 0)
        assertEquals("Order 1042\nPad thai x2", shown[at + 1])
        assertTrue(shown.toString(), shown.any {
            it.matches(Regex("$day \\d\\d:\\d\\d · 2\\.0 KB · picture · NOT PRINTED: the printer is out of paper"))
        })
        assertTrue(shown.toString(), "(a picture: HERO will read it with AI)" in shown)
        assertTrue(slip.exists())

        // A print that fails after the slip was drawn shows on the next poll.
        File("${slip.path}.failed").writeText("the cover is open")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(lines(a).toString(), lines(a).any { it.endsWith(" · text · NOT PRINTED: the cover is open") })
    }

    @Test fun printsASlipAgain() {
        val printer = till(app, "sunmi") as SunmiPrinter
        GrabPrinterService.keep(app, text)
        press(open(), "Print again")
        assertEquals("Printed", toast())
        assertTrue(printer.received().contentEquals(text))
    }

    @Test fun sharesASlip() {
        val slip = GrabPrinterService.keep(app, text)
        val a = open()
        press(a, "Share")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.cylarex.pos.updates", uri.authority)
        assertEquals(slip.name, uri.lastPathSegment)
    }
}
