/*
 * Renders a flow's follow-up card in Compose: it finds the record's next-step activity and shows
 * its name, with a due label when one is set. When a toggle callback is given, the header becomes
 * a tappable row that collapses or expands the content. The motion content and the details below
 * the card both follow the same open flag.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.tr

// The follow-up card of a flow: its label and next-step text, and the motion-animated details.
@Composable
private fun FlowFollowUp(model: FlowsModel, state: FlowsState, actions: FlowActions, record: FlowRecord, inspector: Boolean, modifier: Modifier = Modifier.padding(horizontal = 16.dp), open: Boolean = true, onToggle: (() -> Unit)? = null) {
    val palette = LocalNotesPalette.current
    val nextStepTaskId = record.text("nextStepTaskId")
    // The record's nextStepTaskId may match either an activity's id or its taskId, and the first
    // match wins; with no match, nextStep is null and the value falls back to the no-next-step
    // text.
    val nextStep = model.activities(record).firstOrNull { it.id == nextStepTaskId || it.text("taskId") == nextStepTaskId }
    // A missing or blank dueAt yields an empty suffix, so the title is just the next-step label;
    // otherwise " · " plus the label computed against model.now is appended.
    val dueLabel = nextStep?.text("dueAt")?.takeIf(String::isNotBlank)?.let { " · ${flowDueLabel(it, model.now)}" }.orEmpty()
    val title = "${tr("Siguiente paso", "Next step")}$dueLabel"
    val value = nextStep?.name ?: tr("Sin siguiente paso", "No next step")
    LibraryCard(modifier.fillMaxWidth()) {
        if (onToggle == null) {
            GroupLabel(title, color = palette.warn)
            NText(value, 16, fontWeight = FontWeight.SemiBold)
        } else {
            val nextLabel = tr("Seguimiento", "Follow-up")
        // This branch is used only when onToggle is set; the click label names the action the tap
        // will take, so it reads Collapse while open and Expand while closed.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(Radius.row).clickable(onClickLabel = if (open) tr("Plegar {0}", "Collapse {0}", nextLabel) else tr("Desplegar {0}", "Expand {0}", nextLabel), onClick = onToggle).testTag("card-follow-up"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                GroupLabel(title, color = palette.warn)
                // While collapsed, the next-step name is cut to one line.
                NText(value, 16, fontWeight = FontWeight.SemiBold, maxLines = if (open) Int.MAX_VALUE else 1)
            }
            Symbol(if (open) "expand_less" else "expand_more", size = 22, tint = palette.sec)
        }
        }
        // In inspector mode the motion content is skipped when there is no next step; otherwise it
        // is shown, even with a null nextStep.
        if (nextStep != null || !inspector) MotionVisibility(open) { FlowFollowUpMotionContent(nextStep, inspector, state, actions, palette) }
    }
    // The details sit outside the card, beneath it. Because open defaults to true, a card without
    // a toggle always shows them.
    MotionVisibility(open) { FlowFollowUpDetails(model, record, state, actions, inspector) }
}

/**
 * A null record does nothing.
 */
private fun FlowFollowUpComplete(record: FlowRecord?, actions: FlowActions) {
    record?.let { activity -> flowCompleteActivity(actions, activity) }
}
