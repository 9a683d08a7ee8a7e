package com.cylarex.pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.cylarex.pos.printer.SlipStream

import java.io.File
import java.util.Locale

/**
 * Lets this POS show up to the delivery tablet as a Bluetooth printer and
 * lists the order slips it has caught, with options to print or share them.
 */
class GrabPrinterActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var toggle: Button
    private lateinit var list: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    private var shownSignature: String? = null

    private val ink = Color.parseColor("#133755")
    private val muted = Color.parseColor("#7E8C99")

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val pad = dp(20)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
        }
        root.addView(text("HERO Printer · เครื่องพิมพ์ HERO", 22f, ink))
        root.addView(text(
            "This POS shows up to the delivery tablet as a Bluetooth printer. " +
                "Each order slip prints here and is kept for HERO.\n" +
                "1. Turn it on.  2. Press \"Let the delivery tablet find this POS\".  " +
                "3. On the delivery tablet, pair with ${deviceName()} in Bluetooth.  " +
                "4. In the delivery app's printer settings, choose it and print a test.\n" +
                "To stop: turn it off here and pair the delivery tablet with its own printer again.",
            13f, muted
        ).apply { setPadding(0, pad / 3, 0, pad / 2) })

        status = text("", 16f, ink)
        root.addView(status)
        toggle = button("") { toggle() }; root.addView(toggle)
        root.addView(button("Let the delivery tablet find this POS (2 min)") { visible() })

        root.addView(text("Slips caught · สลิปที่รับ", 18f, ink)
            .apply { setPadding(0, pad, 0, pad / 3) })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        // The service is resumed before the first refresh so the status line reflects its current
        // state.
        GrabPrinterService.resume(this)
        refresh()
    }

    override fun onPause() {
        // Dropping every pending callback stops the one-second refresh loop while the screen is
        // hidden; onResume starts it again through refresh.
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    private fun refresh() {
        val on = GrabPrinterService.isOn(this)
        status.text = if (on) "On · ${GrabPrinterService.state}"
            else "Off · ปิดอยู่"
        toggle.text = if (on) "Turn off · ปิด" else "Turn on · เปิด"

        val slips = GrabPrinterService.slips(this)
        // The joined file names and failure markers act as a cheap fingerprint: a slip added,
        // removed, renamed or marked as not printed changes it, while a file rewritten under the
        // same name does not trigger a repaint.
        val signature = slips.joinToString { "${it.name}${File("${it.path}.failed").exists()}" }
        if (signature != shownSignature) { // repaint the slips only when they change
            shownSignature = signature
            drawSlips(slips)
        }
        // Keep a single pending tick, however often refresh is called.
        handler.removeCallbacksAndMessages(null)
        // The list is polled once a second rather than being notified, so a new slip appears
        // within about a second.
        handler.postDelayed({ refresh() }, 1_000)
    }

    private fun toggle(ask: Boolean = true) {
        if (GrabPrinterService.isOn(this)) {
            GrabPrinterService.setOn(this, false); refresh(); return
        }
        val need = mutableListOf<String>()
        // API 31 split the Bluetooth runtime permissions, and POST_NOTIFICATIONS exists only from
        // API 33, so older devices ask for nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            need += Manifest.permission.BLUETOOTH_CONNECT
            need += Manifest.permission.BLUETOOTH_ADVERTISE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) need += Manifest.permission.POST_NOTIFICATIONS
        val missing = need.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty() && ask) {
            requestPermissions(missing.toTypedArray(), ASK); return
        }
        // A start failure is reported rather than thrown, and refresh then shows whatever state
        // the service actually reached.
        runCatching { GrabPrinterService.setOn(this, true) }
            .onFailure { toast("Could not start: ${it.message}") }
        refresh()
    }

    override fun onRequestPermissionsResult(
        code: Int, perms: Array<out String>, results: IntArray
    ) {
        super.onRequestPermissionsResult(code, perms, results)
        // Only the bluetooth half of the asked set matters here.
        val btSlots = perms.indices.filter {
            perms[it].startsWith("android.permission.BLUETOOTH")
        }
        // Only the Bluetooth results decide whether to start, so a refused notification permission
        // still lets the printer turn on; an empty Bluetooth set passes the check.
        if (code == ASK && btSlots.all { results[it] == PackageManager.PERMISSION_GRANTED }) {
            // Asking again would repeat without end once the notification permission is refused
            // for good, so toggle starts the printer without a fresh request.
            toggle(ask = false); return
        }
        if (code == ASK) toast("Bluetooth permission is needed for HERO Printer")
    }

    private fun visible() {
        runCatching {
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120))
        }.onFailure { toast("Bluetooth: ${it.message}") }
    }

    /** The caught slips: when, size, kind, a failure if any, and a preview. */
    private fun drawSlips(files: List<File>) {
        list.removeAllViews()
        if (files.isEmpty()) {
            list.addView(text("None yet · ยังไม่มี", 14f, muted))
            return
        }
        // At most 30 slips are drawn, and each one is read fully from disk on the main thread on
        // every repaint.
        files.take(30).forEach { file ->
            val bytes = file.readBytes()
            val kind = SlipStream.kindOf(bytes)
            // A sibling file ending in ".failed" marks a slip that did not print, and its text is
            // shown as the reason.
            val failure = File("${file.path}.failed").takeIf { it.exists() }?.readText()
            // The substrings assume the file name carries a month at 4-5, a day at 6-7 and hour
            // and minute at 9-12, shown as day/month hour:minute; a shorter name throws here and
            // breaks the whole list.
            val caught = "${file.name.substring(6, 8)}/${file.name.substring(4, 6)} " +
                "${file.name.substring(9, 11)}:${file.name.substring(11, 13)} · " +
                "${"%.1f KB".format(Locale.US, bytes.size / 1024.0)} · $kind" +
                if (failure != null) " · NOT PRINTED: $failure" else ""
            list.addView(text(caught, 15f, if (failure != null) Color.parseColor("#D9283A") else ink)
                .apply { setPadding(0, dp(12), 0, 0) })
            // What the slip says.
            val body = if (kind == "text") SlipStream.preview(bytes).lines().take(8).joinToString("\n")
                else "(a picture: HERO will read it with AI)"
            list.addView(text(body, 12f, muted))
            list.addView(LinearLayout(this).apply {
                addView(button("Print again") { print(bytes) })
                addView(button("Share") { share(file) })
            })
        }
    }

    /** Send a caught slip to the printer again. */
    private fun print(bytes: ByteArray) {
        val bridge = PrinterBridge(applicationContext)
        // Printing runs off the main thread, and the bridge is disconnected after every job; any
        // result other than "ok" is shown as the error text.
        Thread {
            val result = bridge.printBase64(Base64.encodeToString(bytes, Base64.NO_WRAP))
            bridge.disconnect()
            runOnUiThread { toast(if (result == "ok") "Printed" else result) }
        }.start()
    }

    private fun share(file: File) {
        runCatching {
            // The authority must match a FileProvider declared for this package with a path that
            // covers the slip directory, or getUriForFile throws and the failure toast is shown.
            val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "Order slip ${file.name}")
                    // Without this flag the receiving app cannot open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }, "Send the slip"))
        }.onFailure { toast("Share: ${it.message}") }
    }

    /** The Bluetooth adapter's name in quotes, or a plain fallback. */
    private fun deviceName(): String = runCatching {
        (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.name
            ?.let { "\"$it\"" }
    }.getOrNull() ?: "this POS"

    private fun text(s: String, size: Float, color: Int) =
        TextView(this).apply { this.text = s; textSize = size; setTextColor(color) }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private companion object {
        const val ASK = 51
    }
}
