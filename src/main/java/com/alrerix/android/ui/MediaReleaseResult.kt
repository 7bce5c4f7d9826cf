/*
 * Serves as the cleanup result of a disposable effect: on dispose it frees the player it was given
 * and resets the shared player state.
 */
package com.alrerix.android.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// Releases the MediaPlayer when the effect leaves composition and clears the player state.
internal class MediaReleaseResult(
    private val scope: DisposableEffectScope,
    private val playerState: MutableState<MediaPlayer?>,
    private val media: MediaPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching stops a failing release from skipping the state reset below.
        runCatching {
            media?.release()
        }
        // Set to null whatever player the state holds and whether or not release threw.
        playerState.value = null
    }
}
