package com.cylarex.pos.printer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SlipStreamTest {
    @Test fun answersAQuerySplitAcrossPacketsOnce() {
        val s = SlipStream()
        assertArrayEquals(ByteArray(0), s.feed(byteArrayOf(0x41, 0x10, 0x04)))
        assertArrayEquals(byteArrayOf(0x12), s.feed(byteArrayOf(0x02, 0x42)))
        assertArrayEquals(byteArrayOf(0x00), s.feed(byteArrayOf(0x1d, 0x72, 0x01, 0x43), 3))
        assertArrayEquals(byteArrayOf(0x41, 0x10, 0x04, 0x02, 0x42, 0x1d, 0x72, 0x01), s.take())
    }

    @Test fun tellsARasterSlipFromText() {
        assertEquals("picture", SlipStream.kindOf("\u001b@Logo".toByteArray() + byteArrayOf(0x1d, 0x76, 0x30, 0)))
        assertEquals("text", SlipStream.kindOf("\u001b@\nOrder 1042\n\u001dV\u0000".toByteArray()))
    }

    @Test fun previewDropsCommandsAndBlankLines() {
        assertEquals("Order 1042\nPad thai x2",
            SlipStream.preview("\u001b@\n  Order 1042  \n\n\u001b!\u0010Pad thai x2\n\u001dV\u0000\n".toByteArray()))
    }
}
