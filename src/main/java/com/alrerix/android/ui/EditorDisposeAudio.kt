package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal hook that closes the transcript audio host when the editor's effect ends.
 */
internal class EditorDisposeAudio(
    private val audio: TranscriptAudioHost,
) : DisposableEffectResult {
    override fun dispose() {
        audio.close()
    }
}
