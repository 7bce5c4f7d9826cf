/*
 * Builds the flows practice scene of the guide. Three step texts come from string resources and go
 * to rememberPractice with the done flag and the callback. The returned practice state feeds both
 * the step list in PracticeLayout and a row of three nodes joined by two connectors. Each node and
 * connector reads that same state to decide whether it is active or enabled.
 */
package com.alrerix.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun FlowsPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val palette = LocalNotesPalette.current
    val card = stringResource(com.alrerix.android.R.string.guide_flow_card1)
    val stage = stringResource(com.alrerix.android.R.string.guide_flow_stage3)
    // The drag step text embeds the card and stage names, so the instructions use the same labels
    // shown on the first two nodes.
    val steps = listOf(
        stringResource(com.alrerix.android.R.string.guide_flow_step_drag, card, stage),
        stringResource(com.alrerix.android.R.string.guide_flow_step_open),
        stringResource(com.alrerix.android.R.string.guide_flow_step_note),
    )
    // steps.size, which is three, sets the step count, so the indices 0 to 2 used below must stay
    // within it.
    val practice = rememberPractice(GuideScene.Flows, steps.size, done, practiced)
    PracticeLayout(
        stringResource(com.alrerix.android.R.string.guide_flow_title),
        stringResource(com.alrerix.android.R.string.guide_flow_body),
        steps,
        practice,
        stringResource(com.alrerix.android.R.string.guide_flow_done),
        stringResource(com.alrerix.android.R.string.guide_flow_where),
    ) {
        // Three linked nodes: the card, the stage it is dragged to, and the resulting note.
        val dense = maxWidth < 560.dp
        PracticeNode(
            label = card,
            detail = stage,
            icon = Icons.Rounded.Description,
            modifier = Modifier.offsetAt(practice, 0, Alignment.CenterStart, dense),
            tint = palette.media,
            enabled = practice.isDone(0),
            compact = true,
        )
        // The connector lights up once step 0 is done or step 1 is visible.
        PracticeConnector(
            active = practice.isDone(0) || practice.stepVisible(1),
            modifier = Modifier.connectorAt(practice, 0, 1, true, dense),
        )
        // The second node becomes active on the same condition as the connector before it, and is
        // enabled only after step 1 is done.
        PracticeNode(
            label = stage,
            detail = practice.stepLabel(1),
            icon = Icons.Rounded.AutoAwesome,
            modifier = Modifier.offsetAt(practice, 1, Alignment.Center, dense),
            tint = palette.sky,
            active = practice.isDone(0) || practice.stepVisible(1),
            enabled = practice.isDone(1),
            compact = true,
        )
        PracticeConnector(
            active = practice.isDone(1) || practice.stepVisible(2),
            modifier = Modifier.connectorAt(practice, 1, 2, false, dense),
        )
        // The last node's label reuses the note step text.
        PracticeNode(
            label = stringResource(com.alrerix.android.R.string.guide_flow_step_note),
            detail = practice.stepLabel(2),
            icon = Icons.Rounded.Link,
            modifier = Modifier.offsetAt(practice, 2, Alignment.CenterEnd, dense),
            tint = palette.success,
            active = practice.isDone(1) || practice.stepVisible(2),
            enabled = practice.isDone(2),
            compact = true,
        )
    }
}

/**
 * Returns the state's current intValue unchanged.
 */
private fun linksPracticeStateValue(state: MutableIntState) =
    state.intValue
