/*
 * Closes the note spelling helper when its Compose effect is disposed.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NoteSpellingDisposable(private val spelling: NoteSpelling) : DisposableEffectResult {
    override fun dispose() = spelling.close()
}
