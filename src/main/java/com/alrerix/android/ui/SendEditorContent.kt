/*
 * Sends a saved version's body, title and metadata to the editor as a content command, built and
 * sent only when the supplied kept runner invokes the block.
 */
package com.alrerix.android.ui

import com.alrerix.android.editor.EditorController
import com.alrerix.android.local.EditorVersion
import org.json.JSONObject

internal fun sendEditorContent(
    kept: (() -> Unit) -> Unit,
    controller: EditorController,
    body: String,
    saved: EditorVersion,
) = kept {
    controller.command(
        "content",
        body,
        JSONObject()
            .put("title", saved.title)
            .put("metadata", JSONObject(saved.metadata)),
    )
}
