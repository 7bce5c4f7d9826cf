/*
 * Calls the assistant bridge with an editor event on the IO dispatcher and sends its payload to
 * the editor as an assistantResult command. Exceptions reach the caller.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.assistant.AssistantEditorBridge
import com.alrerix.android.editor.EditorController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun forwardAssistantResult(
    controller: EditorController,
    ctx: Context,
    event: JSONObject,
) {
    val payload = withContext(Dispatchers.IO) { AssistantEditorBridge.call(ctx, event) }
    controller.command("assistantResult", null, payload)
}
