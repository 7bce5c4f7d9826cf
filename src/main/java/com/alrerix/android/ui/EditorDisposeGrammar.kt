package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal hook that calls cancel on the NoteGrammar instance when the editor's effect ends.
 */
internal class EditorDisposeGrammar(
    private val grammar: NoteGrammar,
) : DisposableEffectResult {
    override fun dispose() {
        grammar.cancel()
    }
}
