/*
 * Builds the dictation bar shown at the bottom of the capture surface, plus a helper that picks
 * the pause or resume command. Every control reports through one string-command callback, so the
 * caller decides what each command does. The bar stacks its rows in order: optional notices, the
 * row's live partial transcript, the dictation controls and an optional hint.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem

/**
 * Pause/resume toggle. The pause state comes from the [CaptureItem]: a paused item sends
 * "resume", any other sends "pause".
 */
internal fun captureMiniBarPauseToggle(action: (String) -> Unit, item: CaptureItem) {
    // The helper changes no state itself; it only sends the command string to the callback.
    action(if (item.paused) "resume" else "pause")
}

/**
 * Dictation bar: optional mic notices, the row's live partial transcript, the dictation
 * controls and, when a target is set, a hint line below them.
 */
@Composable
private fun DictationBar(
    item: CaptureItem,
    target: String?,
    action: (String) -> Unit,
    modifier: Modifier = Modifier,
    micSilent: Boolean = false,
) {
    // Colors come from the surrounding composition, so the bar follows whichever palette is
    // provided above it.
    val palette = LocalNotesPalette.current
    Column(
        modifier
            .fillMaxWidth()
            .testTag("capture-dictation-bar")
            .background(palette.canvas)
            .drawBehind {
                // Draws a 1dp line across the full width at y = 0, over the canvas background, as
                // a top border. The dp value is turned into pixels at the current density, so at
                // density 2.0 it is 2px.
                drawLine(
                    color = palette.edge,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(start = 4.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Notice when the mic delivers only silence.
        if (micSilent) {
            // The extra 8dp adds to the column's 4dp start padding, putting notices at 12dp, in
            // line with the transcript and hint.
            Box(Modifier.padding(start = 8.dp)) {
                LiveMicSilentNotice()
            }
        }
        // Fallback notice, shown while the capture is running.
        if (item.running) {
            Box(Modifier.padding(start = 8.dp)) {
                LiveMicFallbackNotice()
            }
        }
        // Live partial transcript of this row.
        LiveDictationPartial(item.row.id, Modifier.padding(horizontal = 12.dp))
        // The open callback goes through the same action channel as the command "open-recording".
        DictationControls(
            elapsedMs = item.row.duration,
            recording = item.running,
            paused = item.paused,
            target = target,
            action = action,
            onOpen = { action("open-recording") },
        )
        if (target != null) {
            NText(
                ct(C.TargetFromHere),
                12,
                palette.sec,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
    }
}
