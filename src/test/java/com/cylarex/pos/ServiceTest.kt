package com.cylarex.pos

import android.app.NotificationManager
import android.os.HandlerThread
import androidx.core.app.NotificationCompat
import com.cylarex.pos.host.Tablet
import com.cylarex.pos.host.adapter
import com.cylarex.pos.host.listening
import com.cylarex.pos.host.runStartedService
import com.cylarex.pos.host.till
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private var service: GrabPrinterService? = null
    // Two status queries, the first split across the tablet's packets.
    private val slip = "\u001b@\nOrder 77 - green curry\n\u0010\u0004\u0001Total 80.00\n\u001dr\u0001\n".toByteArray()

    @After fun off() { service?.onDestroy() }

    /** Turns the printer on as the screen does and has the tablet send [bytes]; answers the replies. */
    private fun send(bytes: ByteArray): ByteArray {
        GrabPrinterService.setOn(app, true)
        val s = runStartedService(app)!!.also { service = it }
        val replies = Tablet(app).send(listening(s), bytes, pieces = 3)
        shadowOf(ReflectionHelpers.getField<HandlerThread>(s, "slipThread").looper).idle()
        return replies
    }

    @Test fun answersKeepsAndPrintsASlip() {
        val printer = till(app, "sunmi")!!
        assertArrayEquals(byteArrayOf(0x12, 0x00), send(slip))
        val kept = GrabPrinterService.slips(app).single()
        assertTrue(kept.name.matches(Regex("\\d{8}-\\d{6}-\\d{3}\\.bin")))
        assertArrayEquals(slip, kept.readBytes())
        assertArrayEquals(slip, printer.received())
        assertTrue(GrabPrinterService.state, GrabPrinterService.state.startsWith("Printed an order slip at "))
    }

    @Test fun aFailedPrintLeavesItsReasonAndTheAlarm() {
        till(app, "none")
        send(slip)
        val kept = GrabPrinterService.slips(app).single()
        assertEquals("no printer of its own that Tillwise can use", File("${kept.path}.failed").readText())
        assertEquals("Last order slip did not print", GrabPrinterService.state)
        val alarm = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7102)
        assertTrue("${alarm.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)}"
            .startsWith("An order slip did NOT print: no printer of its own"))
    }

    @Test fun keepsNothingUnder24Bytes() {
        val printer = till(app, "sunmi")!!
        send(slip.copyOf(23))
        assertTrue(GrabPrinterService.slips(app).isEmpty())
        assertEquals(0, printer.received().size)
    }

    @Test fun keepsTheNewest300OfTheLast7Days() {
        val dir = GrabPrinterService.dir(app)
        for (i in 0 until 300) File(dir, "20240101-0000%02d-%03d.bin".format(i / 100, i % 100)).writeBytes(slip)
        val stale = File(dir, "20200101-000000-000.bin")
        stale.writeBytes(slip); stale.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)
        File("${stale.path}.failed").writeText("paper jam")
        val oldest = File(dir, "20240101-000000-000.bin")
        File("${oldest.path}.failed").writeText("paper jam")

        val kept = GrabPrinterService.keep(app, slip)
        val left = GrabPrinterService.slips(app)
        assertEquals(300, left.size)
        assertEquals(kept, left.first())
        assertFalse(stale.exists() || File("${stale.path}.failed").exists())
        assertFalse(oldest.exists() || File("${oldest.path}.failed").exists())
    }

    @Test fun saysWhenBluetoothIsOff() {
        till(app, "none")
        shadowOf(adapter(app)).setEnabled(false)
        GrabPrinterService.setOn(app, true)
        service = runStartedService(app)
        val until = System.currentTimeMillis() + 5_000
        while (!GrabPrinterService.state.startsWith("Bluetooth is off") && System.currentTimeMillis() < until) Thread.sleep(10)
        assertEquals("Bluetooth is off. Turn it on in Android settings.", GrabPrinterService.state)
    }
}
