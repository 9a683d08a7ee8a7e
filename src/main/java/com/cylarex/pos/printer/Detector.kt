package com.cylarex.pos.printer

/**
 * Picks the way to print with: the ways are looked at in list order, the one
 * chosen last time first, and the first present way that connects wins.
 */
class Detector(private val ways: List<BuiltInWay>) {

    /** The way picked, or null, and each way looked at in vain with its reason. */
    class Pick(val way: BuiltInWay?, val tried: List<Pair<String, String>>)

    fun detect(allowed: Set<String>, last: String?): Pick {
        val tried = mutableListOf<Pair<String, String>>()
        for (way in ways.sortedBy { if (it.id == last) 0 else 1 }) {
            if (way.id !in allowed) continue
            val why = try {
                if (way.present()) way.connect(CONNECT_MS) else NOT_HERE
            } catch (e: Throwable) {
                e.message ?: e.javaClass.simpleName
            }
            if (why == null) return Pick(way, tried)
            tried += way.id to why
        }
        return Pick(null, tried)
    }

    companion object {
        private const val NOT_HERE = "not on this POS"
        private const val CONNECT_MS = 3_000L

        /** The reasons that mean the way is not on this POS at all. */
        val ABSENT = setOf(NOT_HERE)

        /** The ways that any device may have, whatever its maker. */
        val GENERIC = setOf("bt-inner", "usb")
    }
}
