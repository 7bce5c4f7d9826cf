/*
 * Plays transcript audio with one ExoPlayer per open call and exposes loading, playing, position,
 * duration and speed as Compose state. open releases any earlier player, builds a new one that
 * sends the given headers and prepares it. When the player is first ready, the listener sets the
 * duration, applies any pending seek and starts playback. Listener callbacks compare player with
 * the instance they were created for, so events from a released player are ignored. Position only
 * changes through seek, sync or end of playback, and sync reports it through onTime in seconds.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import androidx.annotation.OptIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

// Transcript audio playback via Media3's ExoPlayer.
@OptIn(UnstableApi::class)
class TranscriptPlayer(
    val blockId: String,
    private val onTime: (Double) -> Unit,
    private val onFailed: (Int) -> Unit,
) {
    private var player: ExoPlayer? = null
    /**
     * Pending seek in milliseconds, applied when the player first reports it is ready.
     */
    private var target = 0

    var loading by mutableStateOf(true)
        private set

    var playing by mutableStateOf(false)
        private set

    var position by mutableIntStateOf(0)
        private set

    /**
     * Stays 0 while the length is unknown.
     */
    var duration by mutableIntStateOf(0)
        private set

    var speed by mutableFloatStateOf(1f)
        private set

    fun open(context: Context, url: String, headers: Map<String, String>, atMs: Int) {
        // Clears the previous player first, so its listener fails the identity check from then on.
        release()
        loading = true
        target = atMs
        position = atMs
        // The headers are attached to every HTTP request the player makes.
        val dataSource = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)
        val exo = ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .build()
        player = exo
        // If configuration fails, the catch block releases the player and propagates the failure.
        try {
            exo.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            // Lets ExoPlayer pause playback when audio output becomes noisy, such as when
            // headphones are unplugged.
            exo.setHandleAudioBecomingNoisy(true)
            exo.addListener(
                object : Player.Listener {
                    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                        // Ignored while loading, so changes during preparation do not flip
                        // playing; start sets it once ready.
                        if (player === exo && !loading) playing = playWhenReady
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        if (player !== exo) return
                        when {
                            state == Player.STATE_READY && loading -> {
                                // C.TIME_UNSET maps to 0. Otherwise the milliseconds are converted
                                // to Int and floored at 0.
                                duration = exo.duration
                                    .takeUnless { it == C.TIME_UNSET }
                                    ?.toInt()
                                    ?.coerceAtLeast(0)
                                    ?: 0
                                loading = false
                                // A target past the end is clamped to it. Example: target 90000
                                // with duration 60000 seeks to 60000.
                                if (target > 0) exo.seekTo((if (duration > 0) target.coerceAtMost(duration) else target).toLong())
                                start()
                            }
                            state == Player.STATE_ENDED -> {
                                playing = false
                                // Setting position to the duration makes the next start rewind to
                                // 0.
                                position = duration
                            }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("TranscriptPlayer", "Playback failed: ${error.errorCodeName}", error)
                        if (player === exo) {
                            // Captured before release so onFailed can report where playback
                            // stopped.
                            val at = position
                            release()
                            onFailed(at)
                        }
                    }
                },
            )
            exo.setMediaItem(MediaItem.fromUri(url))
            exo.prepare()
        } catch (exception: Exception) {
            release()
            throw exception
        }
    }

    fun toggle() {
        if (playing) pause() else start()
    }

    fun start() {
        val exo = player ?: return
        if (loading) return
        // Replays from the start at the end. Example: position 60000 with duration 60000 seeks to
        // 0.
        if (position >= duration && duration > 0) exo.seekTo(0)
        // Reapplied because a newly opened player does not yet have the chosen speed.
        exo.setPlaybackSpeed(speed)
        exo.play()
        playing = true
    }

    fun pause() {
        player?.pause()
        playing = false
    }

    fun seek(ms: Int) {
        val exo = player
        // Before the player is ready, the seek is only stored, and the READY handler applies it.
        if (exo == null || loading) {
            target = ms
            position = ms
            return
        }
        // Example: -500 becomes 0, and 70000 with duration 60000 becomes 60000.
        val clamped = if (duration > 0) ms.coerceIn(0, duration) else ms.coerceAtLeast(0)
        exo.seekTo(clamped.toLong())
        position = clamped
        // Reports seconds, so 1500 ms becomes 1.5.
        onTime(clamped / 1_000.0)
    }

    fun changeSpeed(rate: Float) {
        // Stored even when no player exists, so the next start uses it.
        speed = rate
        player?.setPlaybackSpeed(rate)
    }

    fun sync() {
        val exo = player ?: return
        if (loading) return
        // ExoPlayer's Long position is narrowed to Int milliseconds.
        position = exo.currentPosition.toInt()
        onTime(position / 1_000.0)
    }

    fun release() {
        player?.let {
            // A failure during release is only logged. The player is cleared either way, so
            // release can be called repeatedly.
            try {
                it.release()
            } catch (exception: Exception) {
                Log.w("TranscriptPlayer", "Release failed", exception)
            }
        }
        player = null
        playing = false
    }
}
