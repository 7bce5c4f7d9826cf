/*
 * Closes the transcript audio host when the Compose effect using it is disposed.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

class TranscriptAudioDisposable(private val audio: TranscriptAudioHost) :
    DisposableEffectResult {
    override fun dispose() = audio.close()
}
