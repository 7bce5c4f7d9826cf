/*
 * Draws the meeting-room entry screen: an elapsed-time clock, the panel shown when asking to join
 * fails, and a step indicator. FailedEntry always draws EntrySteps in its failed state, then adds
 * the notice title, body and action buttons only when coverTellsNotice agrees. Each button sends
 * RoomAct.NoticeAction, carrying the notice and the button's index, back through onAction.
 * EntrySteps turns the step into an index and a list of labels, hands both to EntryStepsTrack, and
 * gives screen readers one spoken summary.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

@Composable
private fun EntryClock(progress: EntryProgress, nowMs: Long) {
    // A negative sinceMs means there is no start time, so no clock is drawn.
    if (progress.sinceMs < 0L) return
    val seconds = ((nowMs - progress.sinceMs).coerceAtLeast(0L)) / 1000L
    val elapsed = String.format("%d:%02d", seconds / 60L, seconds % 60L)
    val palette = LocalNotesPalette.current
    NText(
        text = elapsed,
        size = 12,
        mono = true,
        color = palette.ter,
        textAlign = TextAlign.Center,
        modifier = Modifier.testTag("meeting-entry-time"),
    )
}

@Composable
private fun FailedEntry(model: MeetingRoomModel, onAction: (RoomAct) -> Unit) {
    val palette = LocalNotesPalette.current
    EntrySteps(
        step = EntryStep.FAILED,
        platform = model.platform,
        modifier = Modifier.padding(horizontal = 0.dp, vertical = WaTokens.Space.S4),
    )
    val snapshot = model.notice
    // Without a notice, or when coverTellsNotice says the cover does not present it, only the step
    // indicator is shown.
    if (snapshot == null || !coverTellsNotice(model)) return
    val copy = roomNoticeCopy(snapshot.notice, model.platform, snapshot.args)
    NText(
        text = copy.title,
        size = 16,
        color = palette.text,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.testTag("meeting-entry-failed"),
    )
    copy.body?.let {
        NText(
            text = it,
            size = 13,
            color = palette.ter,
            textAlign = TextAlign.Center,
        )
    }
    Column(
        modifier = Modifier
            .padding(top = WaTokens.Space.S8)
            .widthIn(max = 320.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.S8),
        horizontalAlignment = Alignment.Start,
    ) {
        copy.actions.forEachIndexed { index, action ->
            val onClick = remember(onAction, snapshot, index) {
                { onAction(RoomAct.NoticeAction(snapshot.notice, index)) }
            }
            // The first action is the main one; the rest are secondary.
            val icon = if (index == 0) "refresh" else "mic"
            // Only the first button is primary; every later index is drawn as a secondary button.
            PrimaryButton(
                label = action,
                icon = icon,
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("meeting-entry-action-$index"),
                secondary = index > 0,
                fullWidth = true,
            )
        }
    }
}

/**
 * Returns true only when the entry step is FAILED and the notice is SIN_ANFITRION or RECHAZO; a
 * null entry or a null notice gives false.
 */
fun coverTellsNotice(model: MeetingRoomModel): Boolean = when {
    model.entry?.step != EntryStep.FAILED -> false
    else -> when (model.notice?.notice) {
        RoomNotice.SIN_ANFITRION,
        RoomNotice.RECHAZO,
        -> true
        else -> false
    }
}

@Composable
fun EntrySteps(
    step: EntryStep,
    platform: MeetingPlatform,
    modifier: Modifier = Modifier,
) {
    val palette = LocalNotesPalette.current

    // FAILED shares index 1 with ASK, so a failure stays marked on the ask-to-join step.
    val activeIndex = when (step) {
        EntryStep.OPEN -> 0
        EntryStep.ASK, EntryStep.FAILED -> 1
        EntryStep.ADMIT -> 2
        EntryStep.AUDIO -> 3
    }
    // The Audio label is added only for ZOOM, so other platforms have three labels.
    val labels = listOfNotNull(
        et("Abrir", "Open"),
        et("Pedir entrada", "Ask to join"),
        et("Entrar", "Join"),
        et("Audio", "Audio").takeIf { platform == MeetingPlatform.ZOOM },
    )
    // For example, ADMIT on a three-label platform gives "Step 3 of 3, join". The coerceAtMost
    // keeps the label lookup in range when AUDIO occurs with only three labels.
    val stepText = if (step == EntryStep.FAILED) {
        et("No se pudo pedir la entrada", "Could not ask to join")
    } else {
        et(
            "Paso {0} de {1}, {2}",
            "Step {0} of {1}, {2}",
            activeIndex + 1,
            labels.size,
            labels[activeIndex.coerceAtMost(labels.lastIndex)].lowercase(),
        )
    }
    // clearAndSetSemantics replaces the children's semantics with stepText alone, and the polite
    // live region announces it whenever it changes.
    BoxWithConstraints(
        modifier = modifier
            .widthIn(max = 320.dp)
            .fillMaxWidth()
            .testTag("meeting-entry-steps")
            .clearAndSetSemantics {
                contentDescription = stepText
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        // The BoxWithConstraints scope is passed on, so the track can read the width it is given.
        EntryStepsTrack(labels, step, activeIndex, palette, this)
    }
}
