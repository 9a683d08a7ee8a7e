package com.cylarex.pos.printer

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Collects the raw bytes of a print job packet by packet and answers the
 * status queries found along the way.
 */
class SlipStream {
    private val job = ByteArrayOutputStream()
    /**
     * The last two bytes seen so far, kept so that a three-byte query split
     * across packets is still recognised.
     */
    private var tail = ByteArray(0)

    /**
     * Adds one packet to the job and returns the replies to the status
     * queries it completes.
     */
    @Synchronized fun feed(chunk: ByteArray, n: Int = chunk.size): ByteArray {
        job.write(chunk, 0, n)
        // Joins the last two bytes of the previous packet to this one; for example a tail of 10 04
        // followed by a packet starting 02 forms DLE EOT 2.
        val whole = tail + chunk.copyOf(n)
        val replies = ByteArrayOutputStream()
        if (whole.size >= 3) for (i in 0..whole.size - 3) {
            // Windows that lie wholly inside the tail were scanned with the previous packet, so
            // they are skipped here to avoid a second reply.
            if (i + 2 < tail.size) continue  // already checked with the previous packet
            val a = whole[i].toInt() and 0xff
            val b = whole[i + 1].toInt() and 0xff
            val c = whole[i + 2].toInt() and 0xff
            // Each completed DLE EOT query gets one reply byte 0x12, and each GS r query gets
            // 0x00, in the order the queries appear.
            if (a == 0x10 && b == 0x04 && c in 1..4) replies.write(0x12)  // DLE EOT n
            else if (a == 0x1d && b == 0x72 && c in setOf(1, 2, 49, 50)) replies.write(0x00)  // GS r n
        }
        // Keeps at most the last two bytes; a packet shorter than two bytes still counts toward
        // the join.
        tail = whole.copyOfRange(maxOf(0, whole.size - 2), whole.size)
        return replies.toByteArray()
    }

    /** Returns the job exactly as it came in and starts a new one. */
    @Synchronized fun take(): ByteArray { val b = job.toByteArray(); job.reset(); tail = ByteArray(0); return b }

    companion object {
        /** Minimum length of a slip, in bytes. */
        const val MIN_SLIP = 24

        /** "picture" if the job holds a raster or bit-image command, else "text". */
        fun kindOf(b: ByteArray): String {
            if (b.size >= 3) for (i in 0..b.size - 3) {
                val x = b[i].toInt() and 0xff
                val y = b[i + 1].toInt() and 0xff
                val z = b[i + 2].toInt() and 0xff
                if (x == 0x1d && y == 0x76 && z == 0x30) return "picture" // GS v 0
                if (x == 0x1d && y == 0x28 && z == 0x4c) return "picture" // GS ( L
                // ESC * is matched on two bytes only, so any value of its mode byte counts.
                if (x == 0x1b && y == 0x2a) return "picture"              // ESC *
            }
            return "text"
        }

        /** The printable text of a job, with commands dropped and blank lines
         *  removed, cut to [maxChars]. */
        fun preview(b: ByteArray, maxChars: Int = 600): String {
            val keep = ByteArrayOutputStream()
            var i = 0
            while (i < b.size) {
                val c = b[i].toInt() and 0xff
                when {
                    // Together with the i++ below, this skips three bytes in all, even when the
                    // command is longer.
                    c == 0x1b || c == 0x1d || c == 0x10 -> i += 2  // command: skip it and the next two bytes
                    c == 0x0a -> keep.write(c)
                    // Only printable ASCII and bytes from 0xA1 up are kept; other control bytes
                    // are dropped.
                    c in 0x20..0x7e || c >= 0xa1 -> keep.write(c)
                }
                i++
            }
            // decode as TIS-620 (Thai) where available, else Latin-1
            val charset = try { Charset.forName("TIS-620") } catch (e: Throwable) { Charsets.ISO_8859_1 }
            // Trimming and dropping blank lines happen before the cut, so maxChars counts only the
            // text that is kept.
            return String(keep.toByteArray(), charset).lines()
                .map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n").take(maxChars)
        }
    }
}
