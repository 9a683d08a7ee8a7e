package com.cylarex.pos

import android.util.Base64
import com.cylarex.pos.host.till
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each built-in way prints a slip on its printer, as the till's web page asks for it. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class WaysTest(private val way: String) {

    @Test fun printsOnItsPrinter() {
        val app = RuntimeEnvironment.getApplication()
        val printer = till(app, way)!!
        val bridge = PrinterBridge(app)
        assertEquals(way, JSONObject(bridge.detect(way)).getString("way"))
        val slip = "\u001b@\nOrder 1042\nPad thai x2\n\n".toByteArray()
        assertEquals("ok", bridge.printBase64(Base64.encodeToString(slip, Base64.NO_WRAP)))
        assertArrayEquals(slip, printer.received())
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun ways() = listOf("sunmi", "imin", "ipos", "bt-inner", "usb").map { arrayOf<Any>(it) }
    }
}
