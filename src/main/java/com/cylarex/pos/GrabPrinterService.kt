/*
 * Runs a foreground service that listens on Bluetooth RFCOMM with the SPP UUID and reads each
 * accepted tablet connection on its own thread. Incoming bytes go through a per-connection
 * SlipStream; any bytes it returns are written back to the tablet. When a connection stays silent
 * for QUIET_MS or closes, the collected slip is handed to one HandlerThread, which saves it to a
 * file and then prints it through PrinterBridge. Status lines update an ongoing notification and
 * the shared state field, and a failed print leaves a .failed file beside the slip and raises an
 * alarm notification. The companion keeps an on/off flag in SharedPreferences and prunes saved
 * slips.
 */
package com.cylarex.pos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Base64

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.cylarex.pos.printer.BluetoothInnerWay
import com.cylarex.pos.printer.SlipStream

import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Foreground service that acts as a Bluetooth SPP printer for the delivery
 * tablet. Each slip it receives is saved and then printed on the till's printer.
 */
class GrabPrinterService : Service() {

    /**
     * One background thread runs every save-and-print, so slips from two tablets are handled one
     * after another, never at once.
     */
    private val slipThread = HandlerThread("grab-slips").apply { start() }
    private val later = Handler(slipThread.looper)

    /**
     * Guards against a second listener when onStartCommand runs again, and is cleared in onDestroy
     * to end the loops.
     */
    @Volatile private var running = false
    /**
     * Kept so onDestroy can close it, which makes the blocked accept() in listen throw and return.
     */
    @Volatile private var server: BluetoothServerSocket? = null
    /** The delivery tablets now connected; onDestroy closes them. */
    private val clients = Collections.synchronizedSet(HashSet<BluetoothSocket>())
    /**
     * Created on the first start only, so onDestroy checks isInitialized before disconnecting.
     */
    private lateinit var printer: PrinterBridge

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        channel()
        // That foreground type exists from Android Q on; older versions get 0.
        val kind = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        // Called on every start command, not just the first, because each startForegroundService
        // call needs a matching startForeground.
        ServiceCompat.startForeground(this, NOTE_ON, note(state), kind)
        if (!running) {
            running = true
            printer = PrinterBridge(applicationContext)
            Thread(::listen, "grab-listen").start()
        }
        // The system may restart the service after killing it; the intent is never read, so a null
        // one is fine.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        try { server?.close() } catch (t: Throwable) { }
        synchronized(clients) { clients.forEach { try { it.close() } catch (t: Throwable) { } } }
        if (::printer.isInitialized) printer.disconnect()
        slipThread.quitSafely()
        say("Off")
        super.onDestroy()
    }

    /** Listens for delivery-tablet connections and serves each on its own thread. */
    private fun listen() {
        while (running) {
            val adapter = try {
                (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            } catch (t: Throwable) {
                null
            }
            try {
                if (adapter == null) {
                    say("This till has no Bluetooth")
                    // Ends the listener thread; running stays true, so a later start command does
                    // not launch another.
                    return
                }
                if (!adapter.isEnabled) {
                    say("Bluetooth is off. Turn it on in Android settings.")
                    // Polls every 5 seconds until Bluetooth is switched on.
                    Thread.sleep(5000)
                    continue
                }
                val s = adapter.listenUsingRfcommWithServiceRecord(
                    "HERO Printer", BluetoothInnerWay.SPP
                )
                server = s
                say("Waiting for the delivery tablet")
                while (running) {
                    // Blocks until a tablet connects; closing the socket or Bluetooth going off
                    // throws into the catch below.
                    val c = s.accept()
                    Thread({ serve(c) }, "grab-slip").start()
                }
            } catch (t: Throwable) {
                // When running is false the exception came from shutdown, so no status line is
                // shown and no retry wait happens.
                if (running) {
                    say("Bluetooth: ${t.message ?: t.javaClass.simpleName}")
                    try { Thread.sleep(3000) } catch (i: Throwable) { }
                }
            } finally {
                // The socket is closed before the outer loop listens again.
                try { server?.close() } catch (t: Throwable) { }
            }
        }
    }

    /** Reads one connection's bytes and prints the slip once the stream goes quiet. */
    private fun serve(c: BluetoothSocket) {
        // Each connection has its own SlipStream and Runnable, so removeCallbacks only cancels
        // this connection's pending print.
        val slip = SlipStream()
        val print = Runnable { done(slip.take()) }
        clients += c
        say("Delivery tablet connected")
        try {
            val inS = c.inputStream
            val outS = c.outputStream
            val buf = ByteArray(4096)
            while (true) {
                val n = inS.read(buf)
                if (n < 0) break
                // Only the first n bytes of buf are valid for this read.
                val pass = slip.feed(buf, n)
                if (pass.isNotEmpty()) {
                    outS.write(pass)
                    outS.flush()
                }
                // Debounce: each read restarts the timer, so reads at 0 ms and 1000 ms with
                // nothing after print at 2500 ms.
                later.removeCallbacks(print)
                later.postDelayed(print, QUIET_MS)
            }
        } catch (t: Throwable) {
            // The other tablet went away.
        }
        // Print now, without waiting for the quiet gap.
        later.removeCallbacks(print)
        // Said before the print is queued, so the print's own status line is the last word.
        if (running) say("Waiting for the delivery tablet")
        // Whatever slip.take() returns at disconnect goes through done, which drops anything under
        // MIN_SLIP.
        later.post(print)
        clients -= c
        try { c.close() } catch (t: Throwable) { }
    }

    /** Save first, print after. */
    private fun done(slip: ByteArray) {
        // Anything under MIN_SLIP (24) bytes is dropped without saving, printing or an alarm.
        if (slip.size < SlipStream.MIN_SLIP) return
        // Saved before printing so the slip survives a print failure or an exception.
        val kept = keep(this, slip)
        val result = try {
            // Only the exact string "ok" counts as success; any other result or exception message
            // becomes the failure reason.
            printer.printBase64(Base64.encodeToString(slip, Base64.NO_WRAP))
        } catch (t: Throwable) {
            t.message ?: "failed"
        }
        if (result != "ok") {
            // The reason sits beside the saved slip; keep deletes both together.
            File("${kept.path}.failed").writeText(result)
            alarm("An order slip did NOT print: $result. Read the order on the delivery tablet.")
        }
        say(if (result == "ok") "Printed an order slip at ${clock()}" else "Last order slip did not print")
    }

    /** Shows a status line in the ongoing notification. */
    private fun say(line: String) {
        // state is updated even after shutdown, so anything reading it sees the last line.
        state = line
        // Only while running: the system takes the ongoing notification down with the service, and
        // a queued slip that finishes afterwards must not post it again.
        if (running) try {
            getSystemService(NotificationManager::class.java)?.notify(NOTE_ON, note(line))
        } catch (t: Throwable) { }
    }

    /**
     * Both notifications use request code 0 with FLAG_UPDATE_CURRENT, so they share one
     * PendingIntent that opens GrabPrinterActivity.
     */
    private fun open(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, GrabPrinterActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun note(line: String): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("HERO Printer is on")
            .setContentText(line)
            .setOngoing(true)
            .setContentIntent(open())
            .build()

    /** Loud notification for a slip that did not print. */
    private fun alarm(line: String) {
        // A fixed NOTE_ALARM id means each new failure replaces the previous alarm instead of
        // stacking.
        val n = NotificationCompat.Builder(this, CHANNEL_ALARM)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Order slip not printed · สลิปออเดอร์ไม่ได้พิมพ์")
            .setContentText(line)
            .setStyle(NotificationCompat.BigTextStyle().bigText(line))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(open())
            .build()
        try {
            getSystemService(NotificationManager::class.java)?.notify(NOTE_ALARM, n)
        } catch (t: Throwable) { }
    }

    private fun channel() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val m = getSystemService(NotificationManager::class.java) ?: return
        m.createNotificationChannel(
            NotificationChannel(CHANNEL, "HERO Printer", NotificationManager.IMPORTANCE_LOW)
        )
        m.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALARM, "Order slip not printed",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
    }

    companion object {
        private const val CHANNEL = "grab-printer"
        private const val CHANNEL_ALARM = "grab-printer-alarm"
        private const val NOTE_ON = 7101
        private const val NOTE_ALARM = 7102
        /**
         * Quiet gap after the last read before a slip is printed.
         */
        private const val QUIET_MS = 1500L

        /** Slips older than KEEP_DAYS or beyond the newest KEEP are deleted. */
        private const val KEEP_DAYS = 7
        private const val KEEP = 300

        /**
         * Written from the listener, connection and slip threads, hence Volatile.
         */
        @Volatile var state = "Off"

        private fun prefs(ctx: Context) =
            ctx.getSharedPreferences("grab-printer", Context.MODE_PRIVATE)

        fun isOn(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false)

        fun setOn(ctx: Context, on: Boolean) {
            // The flag is saved before starting or stopping, so resume follows the user's last
            // choice.
            prefs(ctx).edit().putBoolean("on", on).apply()
            val i = Intent(ctx, GrabPrinterService::class.java)
            if (on) ContextCompat.startForegroundService(ctx, i) else ctx.stopService(i)
        }

        /** Starts the service again, but only if it was left on. */
        fun resume(ctx: Context) {
            if (!isOn(ctx)) return
            try { ContextCompat.startForegroundService(ctx, Intent(ctx, GrabPrinterService::class.java)) }
            catch (t: Throwable) { }
        }

        /**
         * mkdirs runs on every call, so callers can always write into the returned folder.
         */
        fun dir(ctx: Context): File = File(ctx.filesDir, "grab-slips").apply { mkdirs() }

        /** Newest first. */
        fun slips(ctx: Context): List<File> =
            dir(ctx).listFiles { f -> f.name.endsWith(".bin") }
                ?.sortedByDescending { it.name } ?: emptyList()

        fun keep(ctx: Context, slip: ByteArray): File {
            // The millisecond stamp gives the name order used by slips().
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
            val f = File(dir(ctx), "$stamp.bin")
            f.writeBytes(slip)
            // 7 days is 604,800,000 ms; the L suffixes keep the arithmetic in Long.
            val cutoff = System.currentTimeMillis() - KEEP_DAYS * 24L * 3600L * 1000L
            for ((i, old) in slips(ctx).withIndex()) {
                // The new slip is index 0; with 301 files only index 300 goes by count, and older
                // files also go by age.
                if (i >= KEEP || old.lastModified() < cutoff) {
                    old.delete()
                    File("${old.path}.failed").delete()
                }
            }
            return f
        }

        /**
         * 24-hour time shown in the "Printed" status line.
         */
        private fun clock(): String = SimpleDateFormat("HH:mm", Locale.US).format(Date())
    }
}
