/*
 * Rate-limits log lines per kind by remembering the last passed line and its time.
 */
package com.alrerix.android.meeting

/** Lets a line of a given kind through only when it differs from the last one passed
 *  for that kind and at least [everyMs] have gone by since then. */
class LogGate(private val everyMs: Long = 10_000) {
    private val last = HashMap<String, Pair<String, Long>>()
    fun pass(kind: String, line: String, now: Long): Boolean {
        val prev = last[kind]
        // The first line of a kind always passes; after that, both a new text and the full
        // interval are needed.
        if (prev != null && (prev.first == line || now - prev.second < everyMs)) return false
        last[kind] = line to now
        return true
    }
}
