/*
 * On disposal, clears the shared watching target only if it still names this note, leaving any
 * other note's watch intact.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.alrerix.android.net.Note

/** Stops the inspector assistant watching this note when the inspector leaves composition. */
private class NoteInspectorDisposable(private val note: Note) : DisposableEffectResult {
    override fun dispose() {
        if (InspectorAssistant.watching == note.id) InspectorAssistant.watching = null
    }
}
