/*
 * Pairs a stored capture row with its transcript and optional summary, translation and notes.
 */
package com.alrerix.android.capture

import com.alrerix.android.local.CaptureRow
import org.json.JSONObject

/** Shared audio record plus all pipeline artifacts which belong to it. */
data class CaptureItem(
    val row: CaptureRow,
    val text: String,
    val summary: String = "",
    val translated: String = "",
    val notes: String = ""
) {
    /**
     * Parses row.metadata again on every read.
     */
    val meta: JSONObject get() = JSONObject(row.metadata)
    val running get() = row.state == "RECORDING"
    val paused get() = row.state == "PAUSED"
}
