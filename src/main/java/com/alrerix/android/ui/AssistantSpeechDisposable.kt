/*
 * Effect disposal that stops SpeechPlayer when the effect leaves, but only while the state says it
 * is reading.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.alrerix.android.net.SpeechPlayer

private class AssistantSpeechDisposable(
    private val state: AssistantState,
) : DisposableEffectResult {
    override fun dispose() {
        if (state.reading) SpeechPlayer.stop()
    }
}
