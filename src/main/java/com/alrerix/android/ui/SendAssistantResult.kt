/*
 * Sends an editor event through the assistant bridge on the IO dispatcher, then passes the reply
 * to the controller as an assistantResult command.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.assistant.AssistantEditorBridge
import com.alrerix.android.editor.EditorController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Runs the assistant call off the main thread and hands its reply back to the editor. */
private suspend fun sendAssistantResult(
    controller: EditorController,
    ctx: Context,
    event: JSONObject,
) {
    val result = withContext(Dispatchers.IO) { AssistantEditorBridge.call(ctx, event) }
    // This runs after withContext returns, so the command is issued on the caller's dispatcher,
    // not on IO.
    controller.command("assistantResult", null, result)
}
