/*
 * Keeps seen ids in a synchronized in-memory set, so one caller per id gets true and nothing
 * outlives the process.
 */
package com.alrerix.android.ui

import java.util.Collections

/** Lets each notice id through only once per process. */
object CaptureNoticeGate {
    const val SHOWN_MS = 4_000L

    private val shown = Collections.synchronizedSet(mutableSetOf<String>())

    /** True only the first time [id] is seen. */
    fun first(id: String): Boolean = shown.add(id)

    internal fun resetForTest() = shown.clear()
}
