/*
 * Ties speech playback to a Compose effect's lifetime: disposing the effect stops the speech
 * player.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.alrerix.android.net.SpeechPlayer

/** Stops speech playback when the effect leaves the composition. */
private class SpeechPlayerDisposer : DisposableEffectResult {
    override fun dispose() = SpeechPlayer.stop()
}
