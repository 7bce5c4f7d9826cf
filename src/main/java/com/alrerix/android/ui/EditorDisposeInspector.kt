package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal hook that takes this note id out of InspectorAssistant's shared others collection when
 * the editor's effect ends.
 */
internal class EditorDisposeInspector(
    private val id: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Drop this note's entry from the inspector.
        InspectorAssistant.others.remove(id)
    }
}
