/*
 * A no-argument callback that sends noteMove for the note id with an empty JSON payload, then
 * closes.
 */
package com.alrerix.android.ui

import org.json.JSONObject

internal class NoteMoveAction(
    private val onAction: (String, Any?, JSONObject) -> Unit,
    private val id: String,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction("noteMove", id, JSONObject())
        close()
    }
}
