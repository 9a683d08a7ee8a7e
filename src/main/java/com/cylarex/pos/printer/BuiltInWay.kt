package com.cylarex.pos.printer

import android.content.Context

/**
 * One way to reach the printer built into the POS. Failures are answered as
 * plain sentences, never thrown.
 */
interface BuiltInWay {
    /** Short name saved in the settings: "sunmi", "imin", "ipos", "bt-inner" or "usb". */
    val id: String
    /** Shown to the user as "Built-in printer (label)". */
    val label: String

    /** True when this POS has what the way needs at all. */
    fun present(): Boolean

    /** Null when connected within [timeoutMs], else the reason. */
    fun connect(timeoutMs: Long): String?

    /** What the printer says about itself, or why it can't. */
    fun info(): String?

    /** Prints a ready ESC/POS job: "ok", or what failed. */
    fun print(bytes: ByteArray): String
}

/** True when the package [pkg] is on this device. */
fun installed(ctx: Context, pkg: String): Boolean =
    try {
        ctx.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: Throwable) {
        false
    }
