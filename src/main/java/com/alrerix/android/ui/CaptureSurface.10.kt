/*
 * Renders the dictation screen as a header, a scrolling body and a footer of controls pinned below
 * it. The body shows the note title and text, the live transcript, start or resume buttons,
 * microphone notices, an error line and a finish card. Every user choice leaves through action as
 * a string key, such as "start-dictation" or "resume".
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem

// Shows a running or paused dictation with its text, notices and controls.
@Composable
private fun DictationSurface(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    state: CaptureViewState,
    action: (String) -> Unit,
    change: (String, String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    Column(Modifier.fillMaxSize()) {
        CaptureHeader(ct(C.Dictating), action)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A blank note title falls back to the Dictating label, so the heading is never empty.
            NText(model.noteTitle.ifBlank { ct(C.Dictating) }, 24, weight = FontWeight.SemiBold, letterSpacing = -0.48f)
            if (model.noteText.isNotBlank()) NText(model.noteText, 16, lineHeight = 26.4f)
            val heard = liveDictationHeard(item?.row?.id)
            // This is null when there is no item, no target language, or state.original is set;
            // otherwise it is the item's translated text.
            val translated = item?.takeUnless { state.target == null || state.original }?.translated
            // Without a translation, null or blank parts are dropped and the rest joined with a
            // space, so "hello" plus heard "world" gives "hello world"; if nothing remains, the
            // Empty label shows.
            val liveTranscript = translated ?: listOfNotNull(item?.text?.takeIf(String::isNotBlank), heard)
                .joinToString(" ")
                .ifBlank { ct(C.Empty) }
            NText(liveTranscript, 16, color = palette.ter, lineHeight = 26.4f)
            // Start appears only with no item and Resume only when paused, so a running dictation
            // shows neither.
            if (item == null) PrimaryButton(ct(C.StartDictation), "mic", { action("start-dictation") }, height = 48)
            if (item?.paused == true) PrimaryButton(ct(C.Resume), "play_arrow", { action("resume") }, height = 48)
            if (micSilentFor(model.service, item)) LiveMicSilentNotice(minutes = model.service.micSilentMinutes)
            if (item?.running == true) LiveMicFallbackNotice()
            if (item?.row?.issue != null) NText(ct(C.Error), 13, color = palette.err)
            // The finish card needs an existing, stopped item and a non-null noVoice.
            if (item != null && !item.running && model.noVoice != null) {
                FinishProgressCard(model.noVoice, null, captureId = item.row.id, onAction = action)
            }
        }
        Column(
            Modifier.background(palette.canvas).drawBehind {
                // Draws a 1 dp line across the full width at the top edge, dividing the footer
                // from the body.
                drawLine(palette.edge, Offset.Zero, Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            }.padding(start = 4.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // With no item the duration is 0 and both flags are false.
            DictationControls(item?.row?.duration ?: 0L, item?.running == true, item?.paused == true, state.target, action, false, null)
            if (state.target != null && item != null) NText(ct(C.TargetFromHere), 12, color = palette.sec, modifier = Modifier.padding(horizontal = 12.dp))
        }
    }
}
