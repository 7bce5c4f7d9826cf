/*
 * Builds the columns and cards of the flows practice in the guide. The caller's cardMoved flag
 * decides which column draws the moved card, so it shows in exactly one place. Each stage reports
 * to the Practice through pass, with index 0 for the first column and 1 for the second. FlowColumn
 * draws a titled, tinted column, and FlowCardView draws each bordered card inside it.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

// First column of the flows practice: the dragged card stays here until it has been moved.
@Composable
private fun ColumnScope.flowsPracticeStepOne(cardMoved: Boolean, cardTitle: String, dragOffset: Dp, dragLabel: String, practice: Practice) {
    // The offset is halved before it reaches DraggedCard, so a 40.dp dragOffset becomes 20.dp. The
    // lambda passed to DraggedCard reports step 0.
    if (!cardMoved) DraggedCard(cardTitle, stringResource(R.string.guide_flow_meta1), dragOffset / 2, dragLabel) { practice.pass(0) }
    // This second card is drawn whether or not the first one has moved.
    FlowCardView(stringResource(R.string.guide_flow_card2), stringResource(R.string.guide_flow_meta2))
}

// Second column of the flows practice: once moved, the card shows up here with a cue ring.
@Composable
private fun ColumnScope.flowsPracticeStepTwo(cardMoved: Boolean, cardTitle: String, practice: Practice) {
    if (cardMoved) {
        // The test tag lets UI tests find the moved card inside its cue wrapper.
        Box(
            modifier = cue(Modifier, true, Radius.control).testTag("guide-flow-card"),
            contentAlignment = Alignment.TopStart
        ) {
            // Tapping the moved card reports step 1, so step 1 can only be reached after cardMoved
            // turns true.
            FlowCardView(cardTitle, stringResource(R.string.guide_flow_meta1), onClick = { practice.pass(1) })
        }
    }
    FlowCardView(stringResource(R.string.guide_flow_card3), stringResource(R.string.guide_flow_meta3))
}

@Composable
private fun FlowColumn(title: String, modifier: Modifier, cards: @Composable ColumnScope.() -> Unit) {
    val palette = LocalNotesPalette.current
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(palette.alt, Radius.control)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        NText(
            text = title,
            size = 12,
            color = palette.sec,
            weight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            maxLines = 2
        )
        // The cards run inside this Column, so they share its 6.dp padding and spacing.
        cards()
    }
}

@Composable
private fun FlowCardView(title: String, meta: String, onClick: (() -> Unit)? = null) {
    val palette = LocalNotesPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.control)
            .background(palette.raised)
            .border(1.dp, palette.edge, Radius.control)
            .then(onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        NText(title, 13, weight = FontWeight.SemiBold, maxLines = 2)
        NText(meta, 12, palette.ter, maxLines = 2)
    }
}
