package com.cylarex.pos.printer

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.util.UUID

/**
 * The POS's own printer as it shows up on a paired Bluetooth link, under the
 * name "InnerPrinter", spoken to over a serial-port (SPP) socket.
 */
@SuppressLint("MissingPermission")
class BluetoothInnerWay(private val ctx: Context) : BuiltInWay {

    override val id = "bt-inner"
    override val label = "Bluetooth"

    @Volatile private var socket: BluetoothSocket? = null

    private val adapter: BluetoothAdapter?
        get() = try {
            (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        } catch (e: Throwable) {
            null
        }

    /** The paired inner printer; none when the paired devices can't be read. */
    private fun device(): BluetoothDevice? =
        try {
            adapter?.bondedDevices?.firstOrNull { it.name == NAME }
        } catch (e: Throwable) {
            null
        }

    override fun present() = device() != null

    /** The POS has Bluetooth, but without BLUETOOTH_CONNECT its paired devices can't be read. */
    fun worthAsking(): Boolean = adapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED

    override fun connect(timeoutMs: Long): String? {
        if (socket?.isConnected == true) return null
        val d = device() ?: return "the inner printer is not paired"
        return try {
            socket = d.createRfcommSocketToServiceRecord(SPP).apply { connect() }
            null
        } catch (e: Throwable) {
            "the inner printer did not answer: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    override fun info(): String =
        device()?.let { "Bluetooth printer · ${it.name} · ${it.address}" } ?: "no paired inner printer"

    override fun print(bytes: ByteArray): String {
        connect(0)?.let { return it }
        val s = socket ?: return "the inner printer is not connected"
        return try {
            s.outputStream.apply { write(bytes); flush() }
            "ok"
        } catch (e: Throwable) {
            // A broken link is dropped so the next print opens a new one.
            socket = null
            try { s.close() } catch (_: Throwable) {}
            "inner printer: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    companion object {
        const val NAME = "InnerPrinter"
        /** The standard serial-port profile. */
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
