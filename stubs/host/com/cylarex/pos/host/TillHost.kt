package com.cylarex.pos.host

// Starts the app in its host, Robolectric, with the stand-ins of this folder; it is no test.
//   mvn -q test -Dtest=TillHost -Dslip=<file> -Dprinter=sunmi|imin|ipos|bt-inner|usb|none
// The till's web page first saves every printer way as allowed; then the runner turns the Bluetooth
// printer on from the app's screen, has the delivery tablet send the slip, asks PrinterBridge as
// the web page would, and prints what happened.

import android.app.NotificationManager
import android.os.HandlerThread
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.cylarex.pos.GrabPrinterActivity
import com.cylarex.pos.GrabPrinterService
import com.cylarex.pos.PrinterBridge
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TillHost {

    @Test
    fun start() {
        val path = System.getProperty("slip") ?: error("give the slip to send: -Dslip=<file>")
        val slip = File(path).also { check(it.isFile) { "no slip file at $path" } }.readBytes()
        val way = System.getProperty("printer", "sunmi")
        val app = RuntimeEnvironment.getApplication()
        val printer = till(app, way)
        // The till's web page saves which printer ways to use (its printer settings) before any slip.
        PrinterBridge(app).apply { detect(ALL) }.disconnect()

        val screen = Robolectric.buildActivity(GrabPrinterActivity::class.java).setup()
        views(screen.get().window.decorView).filterIsInstance<Button>()
            .first { it.text.startsWith("Turn on") }.performClick()
        val service = runStartedService(app) ?: error("the app started no printer service")
        val replies = Tablet(app).send(listening(service), slip)
        // The slip is kept and printed on the service's own thread.
        shadowOf(ReflectionHelpers.getField<HandlerThread>(service, "slipThread").looper).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        println("== Screen")
        views(screen.get().window.decorView).filterIsInstance<TextView>().forEach {
            println(if (it is Button) "[${it.text}]" else it.text)
        }
        println("== Replies to the tablet: " + replies.joinToString(" ") { "%02x".format(it) })
        if (printer == null) println("== No printer on the till")
        else printer.received().let {
            println("== The $way printer received ${it.size} bytes; equal to the slip: ${it.contentEquals(slip)}")
        }
        println("== Notifications")
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("${it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)}: " +
                "${it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)}")
        }
        val bridge = PrinterBridge(app)
        println("== PrinterBridge")
        println("detect: " + bridge.detect(ALL))
        println("name: " + bridge.name())
        println("info: " + bridge.info())
        println("version: " + bridge.version())
        screen.pause().stop().destroy()
        service.onDestroy()
    }

    private companion object {
        const val ALL = "sunmi,imin,ipos,bt-inner,usb"
    }
}
