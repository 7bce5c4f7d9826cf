package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.NoteInsertChannel

/**
 * On disposal, unregisters this inserter from the insert channel for its note id, then sends the
 * flush command only when the controller is ready; otherwise nothing is sent.
 */
internal class EditorDisposeInserter(
    private val id: String,
    private val inserter: NoteInsertChannel.Editor,
    private val controller: EditorController,
) : DisposableEffectResult {
    override fun dispose() {
        NoteInsertChannel.detach(id, inserter)
        // Flush pending edits if the editor page is ready.
        if (controller.ready) {
            controller.command("flush")
        }
    }
}
