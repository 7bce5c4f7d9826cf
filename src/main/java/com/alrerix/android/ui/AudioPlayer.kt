/*
 * Compose playback UI built around one stateless bar that takes a position and duration in
 * milliseconds and reports seeks, toggles, stops and speed picks through callbacks. The bar keeps
 * only the in-progress drag locally and never moves the playhead itself. Two wrappers feed it. One
 * keeps an AudioPlayerState per file path and syncs it every 250ms while playing. The other polls
 * the shared SpeechPlayer while it is playing or paused and also wires up the stop and speed
 * controls.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.SpeechPlayer
import java.io.File
import kotlinx.coroutines.delay

/**
 * Integer division drops partial seconds and negatives clamp to 0, and minutes never roll into
 * hours. For example, 75_500 ms gives 75 s and "1:15", while 3_600_000 ms gives "60:00".
 */
private fun fmt(ms: Int): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/** Supported playback rates, offered in the speed dropdown. */
internal val SPEECH_SPEEDS = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 2.5f, 3.0f)

/** Short rate label, dropping the trailing zero: 1.0 → "1x", 0.75 → "0.75x". */
internal fun speedLabel(rate: Float): String =
    String.format(java.util.Locale.ROOT, "%.2f", rate).trimEnd('0').trimEnd('.') + "x"

/**
 * The reusable playback bar: play/pause, 10 second skips and a tappable, draggable seek
 * track that shows position and progress. Tapping anywhere on the track jumps the playhead
 * to that point, and dragging scrubs it. When [onStop] is provided a stop button is shown
 * trailing the controls; when [onSpeed] is provided a speed chip is shown there too, and on
 * narrow widths the track moves to its own row.
 */
@Composable
fun PlaybackBar(
    playing: Boolean,
    position: Int,
    duration: Int,
    onToggle: () -> Unit,
    onSeek: (Int) -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    onStop: (() -> Unit)? = null,
    speed: Float = 1f,
    onSpeed: ((Float) -> Unit)? = null,
    loadingLabel: String? = null,
) {
    // hasDuration gates everything that needs a length. With duration 0 the bar shows no progress,
    // the skips are disabled, no thumb or accessibility seek action is added, and the label reads
    // "--:--".
    val p = LocalNotesPalette.current
    val hasDuration = duration > 0
    // While the user drags the thumb we track the in-flight fraction locally so the bar
    // follows the finger; on release we seek once to that fraction.
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // A drag fraction wins over the playback position. Otherwise position 30_000 of 120_000 gives
    // 0.25, and a position past the duration clamps to 1.
    val shown = dragFraction ?: (if (hasDuration) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f)
    // The time label follows the finger while dragging.
    val shownPosition = if (dragFraction != null) (duration * shown).toInt() else position
    BoxWithConstraints(modifier.fillMaxWidth().testTag("playback-bar")) {
        // Only the speed chip triggers the narrow layout. A bar with just a stop button stays on
        // one row at any width.
        val speedUsesSecondRow = onSpeed != null && maxWidth < 440.dp
        // The track is a RowScope extension so its weight(1f) works inside whichever Row the
        // layout below picks.
        val track: @Composable RowScope.() -> Unit = {
            Box(
                Modifier.weight(1f).height(48.dp).padding(horizontal = 8.dp)
                    .testTag("playback-track")
                    .pointerInput(duration) {
                        // A tap jumps the playhead to the tapped point.
                        detectTapGestures { startOffset ->
                            if (duration > 0 && size.width > 0) {
                                // The gesture blocks are keyed on duration, so they restart with
                                // the current value when it changes. A tap at x = 150 on a 300 px
                                // track gives 0.5, and with duration 90_000 that seeks to 45_000.
                                val frac = (startOffset.x / size.width).coerceIn(0f, 1f)
                                onSeek((frac * duration).toInt())
                            }
                        }
                    }
                    .pointerInput(duration) {
                        // Taps and drags use separate detectors, so a touch that passes the drag
                        // slop goes here instead of seeking on tap. Release seeks once to fraction
                        // × duration and clears the fraction. Cancel clears it without seeking, so
                        // the bar falls back to the playback position.
                        detectDragGestures(
                            onDragStart = { offset ->
                                if (size.width > 0) {
                                    // Setting the fraction at drag start means even a drag that
                                    // barely moves still seeks on release.
                                    dragFraction = (offset.x / size.width).coerceIn(0f, 1f)
                                }
                            },
                            onDrag = { change, _ ->
                                change.consume()
                                if (size.width > 0) {
                                    // The x position is relative to the track box and is clamped,
                                    // so dragging past either end pins the fraction to 0 or 1.
                                    dragFraction = (change.position.x / size.width).coerceIn(0f, 1f)
                                }
                            },
                            onDragEnd = {
                                dragFraction?.let { f -> if (duration > 0) onSeek((f * duration).toInt()) }
                                dragFraction = null
                            },
                            onDragCancel = { dragFraction = null },
                        )
                    }
                    .semantics {
                        // Accessibility sees a continuous 0..1 range (0 steps). setProgress turns
                        // a requested fraction into milliseconds and returns true to report the
                        // action handled.
                        progressBarRangeInfo = ProgressBarRangeInfo(shown, 0f..1f, 0)
                        if (hasDuration) {
                            setProgress { f ->
                                onSeek((f.coerceIn(0f, 1f) * duration).toInt())
                                true
                            }
                        }
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                // The grey full-width line is drawn first, then the filled portion on top, sized
                // to the same fraction as the thumb.
                Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(p.edge2))
                Box(Modifier.fillMaxWidth(shown).height(4.dp).clip(CircleShape).background(p.primary))
                if (hasDuration) {
                    // The thumb sits at the playhead.
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // Offsetting by (width − thumb size) × fraction keeps the 14dp thumb
                        // inside the track. It sits flush left at 0 and flush right at 1.
                        Box(
                            Modifier
                                .offset(x = (maxWidth - 14.dp) * shown)
                                .size(14.dp)
                                .background(p.primary, CircleShape),
                        )
                    }
                }
            }
            NText(
                if (hasDuration) "${fmt(shownPosition)} / ${fmt(duration)}" else "--:--",
                12, p.ter, maxLines = 1, tabular = true,
            )
        }
        // The skips step from the reported playback position, not from any drag. Going back 10 s
        // from 4_000 clamps to 0, and going forward clamps to duration.
        val controls: @Composable () -> Unit = {
            TouchIcon(
                "replay_10", et("Retroceder 10 segundos", "Back 10 seconds"),
                tint = p.sec, size = 22,
                enabled = hasDuration, onClick = { onSeek((position - 10_000).coerceAtLeast(0)) },
            )
            val playDesc = when {
                // Loading wins over playing, so while loading the button shows a spinner, ignores
                // clicks and is described by loadingLabel or the default text.
                loading -> loadingLabel ?: et("Preparando la voz", "Preparing the voice")
                playing -> et("Pausar", "Pause")
                else -> et("Reanudar", "Resume")
            }
            Box(
                Modifier.size(48.dp).clip(CircleShape)
                    .clickable(enabled = !loading, onClickLabel = playDesc, onClick = onToggle)
                    .semantics { contentDescription = playDesc },
                contentAlignment = Alignment.Center,
            ) {
                // The 40dp visible circle sits inside a 48dp clickable box, so the touch target is
                // larger than the drawn button.
                Box(Modifier.size(40.dp).background(p.primary, CircleShape), contentAlignment = Alignment.Center) {
                    if (loading) {
                        WaSpinner(color = p.onPrimary, size = 18.dp)
                    } else {
                        Symbol(if (playing) "pause" else "play_arrow", 22, p.onPrimary, true)
                    }
                }
            }
            TouchIcon(
                "forward_10", et("Avanzar 10 segundos", "Forward 10 seconds"),
                tint = p.sec, size = 22,
                enabled = hasDuration, onClick = { onSeek((position + 10_000).coerceAtMost(duration)) },
            )
        }
        // Without a stop button, an 8dp spacer keeps the trailing edge from touching the track's
        // time label.
        val trailing: @Composable () -> Unit = {
            if (onSpeed != null) SpeedChip(speed, onSpeed)
            if (onStop != null) {
                TouchIcon(
                    "stop_circle", et("Detener", "Stop"),
                    tint = p.text, size = 24, onClick = onStop,
                )
            } else {
                Spacer(Modifier.width(8.dp))
            }
        }
        // In the narrow layout the track fills its own row. The controls sit left below it, and a
        // weighted spacer pushes the speed chip and stop button to the right edge.
        if (speedUsesSecondRow) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { track() }
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    controls()
                    Spacer(Modifier.weight(1f))
                    trailing()
                }
            }
        } else {
            // In the wide layout the track's weight makes it take all width left between the
            // controls and the trailing items.
            Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
                controls()
                track()
                trailing()
            }
        }
    }
}

/**
 * The playback-speed affordance: a bordered `1x`-style label that opens a dropdown of the
 * supported rates (0.75x…3.0x). The click target is at least 48dp tall while the visible
 * chip stays compact.
 */
@Composable
private fun SpeedChip(speed: Float, onSpeed: (Float) -> Unit) {
    val p = LocalNotesPalette.current
    // Whether the menu is open is local to each chip, and picking a rate or dismissing the menu
    // closes it.
    var open by remember { mutableStateOf(false) }
    val speedDesc = et("Velocidad", "Speed")
    Box(contentAlignment = Alignment.TopStart) {
        // The outer box provides a 48dp minimum click height, while the inner 30dp bordered box is
        // all that is drawn.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable(onClickLabel = speedDesc) { open = true }
                .semantics {
                    contentDescription = "$speedDesc ${speedLabel(speed)}"
                    role = Role.Button
                }
                .testTag("playback-speed"),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .height(30.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, p.edge, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label uses the secondary colour only at exactly 1x and is highlighted at any
                // other rate.
                NText(
                    speedLabel(speed), 12, if (speed == 1f) p.sec else p.primary, FontWeight.Medium,
                    maxLines = 1, tabular = true,
                )
            }
        }
        // The menu anchors to the enclosing TopStart box, so it opens from the chip's top-left
        // corner.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Selection uses exact float equality. Rates taken from this list match themselves,
            // but a speed outside it leaves no item highlighted. The menu closes before onSpeed is
            // called.
            SPEECH_SPEEDS.forEach { option ->
                val selected = option == speed
                DropdownMenuItem(
                    text = {
                        NText(
                            speedLabel(option), 14,
                            if (selected) p.primary else p.text,
                            if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            tabular = true,
                        )
                    },
                    onClick = {
                        open = false
                        onSpeed(option)
                    },
                    modifier = Modifier.testTag("playback-speed-${speedLabel(option)}"),
                )
            }
        }
    }
}

/**
 * Plays [file] on the shared [PlaybackBar]. Owns the [AudioPlayerState] lifecycle and a
 * 250ms progress tick while playing, and shows any playback error below the bar.
 */
@Composable
fun AudioPlayer(file: File, modifier: Modifier = Modifier) {
    // Keying on the absolute path gives a fresh AudioPlayerState whenever the file changes.
    val state = remember(file.absolutePath) { AudioPlayerState() }

    // The dispose effect has the same key, so the state for a path is released when the path
    // changes or the player leaves composition.
    DisposableEffect(file.absolutePath) { onDispose { state.release() } }

    // The effect restarts whenever the isPlaying value read here changes. The loop syncs every
    // 250ms only while playing, and leaving the playing state ends it.
    LaunchedEffect(state.isPlaying) {
        while (state.isPlaying) {
            state.syncPosition()
            delay(250)
        }
    }

    // No onStop or onSpeed is passed, so this bar shows no stop button or speed chip and keeps the
    // one-row layout.
    PlaybackBar(
        playing = state.isPlaying,
        position = state.positionMs,
        duration = state.durationMs,
        onToggle = { state.toggle(file) },
        onSeek = state::seekTo,
        modifier = modifier,
    )
    // Any error from the state appears under the bar and is removed once error is null.
    state.error?.let { message ->
        NText(message, 11, LocalNotesPalette.current.err, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * The active "read aloud" playback on the shared [PlaybackBar]. Polls [SpeechPlayer] for the
 * playhead while something is playing or paused, and renders nothing when idle, so screens
 * can always drop it in.
 */
@Composable
fun SpeechPlaybackBar(modifier: Modifier = Modifier) {
    // Returning early while idle also skips the remembered position and duration. When playback
    // starts again they begin from 0 rather than the last values.
    val state = SpeechPlayer.state
    if (state == SpeechPlayer.State.Idle) return

    var position by remember { mutableStateOf(0) }
    var duration by remember { mutableStateOf(0) }
    // state is captured per launch, so the loop condition is fixed until the effect restarts on
    // the next state change. While Loading it never polls. An IllegalStateException from the
    // player ends polling for that state.
    LaunchedEffect(state) {
        while (state == SpeechPlayer.State.Playing || state == SpeechPlayer.State.Paused) {
            try {
                position = SpeechPlayer.position()
                duration = SpeechPlayer.duration()
            } catch (e: IllegalStateException) {
                break
            }
            delay(250)
        }
    }

    // Any state other than Playing makes the toggle call resume. Seeking updates position right
    // away, so the bar does not jump back before the next poll.
    PlaybackBar(
        playing = state == SpeechPlayer.State.Playing,
        loading = state == SpeechPlayer.State.Loading,
        position = position,
        duration = duration,
        onToggle = {
            if (state == SpeechPlayer.State.Playing) SpeechPlayer.pause() else SpeechPlayer.resume()
        },
        onSeek = { ms ->
            SpeechPlayer.seek(ms)
            position = ms
        },
        onStop = SpeechPlayer::stop,
        speed = SpeechPlayer.rate,
        onSpeed = SpeechPlayer::speed,
        modifier = modifier,
    )
}
