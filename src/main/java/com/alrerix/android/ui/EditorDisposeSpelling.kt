package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal hook that closes the NoteSpelling instance when the editor's effect ends.
 */
internal class EditorDisposeSpelling(
    private val spelling: NoteSpelling,
) : DisposableEffectResult {
    override fun dispose() {
        spelling.close()
    }
}
