/*
 * Playback state of one local audio file for AudioPlayer: a lazily created MediaPlayer whose
 * playing flag, position and duration are held as Compose state so the bar recomposes. The player
 * is prepared on the first toggle; any failure of the player ends up in error and leaves the state
 * stopped.
 */
package com.alrerix.android.ui

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** Plays, pauses and seeks one audio file and exposes where it is as snapshot state. */
class AudioPlayerState {
    private var player: MediaPlayer? = null

    var isPlaying by mutableStateOf(false)
        private set
    var positionMs by mutableIntStateOf(0)
        private set
    var durationMs by mutableIntStateOf(0)
        private set
    /** The last playback failure, cleared when playback starts again. */
    var error by mutableStateOf<String?>(null)
        private set

    /** Starts [file] (preparing the player on first use), or pauses it while it plays. */
    fun toggle(file: File) {
        try {
            val current = player ?: MediaPlayer().also { created ->
                created.setDataSource(file.absolutePath)
                created.prepare()
                // At the end the playhead returns to the start and the bar shows it stopped.
                created.setOnCompletionListener {
                    isPlaying = false
                    positionMs = 0
                    it.seekTo(0)
                }
                player = created
                durationMs = created.duration.coerceAtLeast(0)
            }
            if (current.isPlaying) {
                current.pause()
                isPlaying = false
            } else {
                current.start()
                error = null
                isPlaying = true
            }
            positionMs = current.currentPosition
        } catch (e: Exception) {
            release()
            error = e.message ?: e.javaClass.simpleName
        }
    }

    /** Moves the playhead to [ms], kept within the file's length. */
    fun seekTo(ms: Int) {
        val target = if (durationMs > 0) ms.coerceIn(0, durationMs) else ms.coerceAtLeast(0)
        player?.let {
            try {
                it.seekTo(target)
            } catch (e: IllegalStateException) {
                error = e.message ?: e.javaClass.simpleName
                return
            }
        }
        positionMs = target
    }

    /** Copies the player's current position (and whether it still plays) into the state. */
    fun syncPosition() {
        val current = player ?: return
        try {
            positionMs = current.currentPosition
            isPlaying = current.isPlaying
        } catch (e: IllegalStateException) {
            isPlaying = false
        }
    }

    /** Frees the player; a later toggle prepares a new one. */
    fun release() {
        player?.release()
        player = null
        isPlaying = false
    }
}
