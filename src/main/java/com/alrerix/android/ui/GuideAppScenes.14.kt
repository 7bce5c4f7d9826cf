/*
 * Draws one scene of a guided practice and picks its content from practice.at. The function runs
 * inside a BoxWithConstraintsScope, so it can read the available width and hand it to the first
 * flow column. The Practice object is shared by every branch. Each branch reads its step from it,
 * and the step-2 row calls back into it through pass(2) when tapped.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.alrerix.android.R

// Steps 0 and 1 show the two flow columns, step 2 the follow-up list with the
// linked-note row, and any later step the closing stage note.
@Composable
private fun BoxWithConstraintsScope.PracticeLayoutContent(
    practice: Practice,
    stageTitle: String,
    title: String,
    palette: NotesPalette,
) {
    // The width is read once from the constraints scope, and only the first column's content
    // receives it.
    val w = maxWidth
    when (practice.at) {
        0, 1 -> Column(Modifier.fillMaxSize()) {
            StageBar("view_kanban", stringResource(R.string.guide_flow_flow))
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both columns get the same flag, so they agree on whether the link is shown. At
                // step 0 it is false; at step 1 it is true.
                val showLink = practice.at >= 1
                // zIndex(1f) draws this column above the second one, which would otherwise be
                // drawn on top because it is the later child in the Row.
                FlowColumn(
                    stringResource(R.string.guide_flow_stage2),
                    Modifier
                        .weight(1f)
                        .zIndex(1f),
                ) { PracticeFlowFirst(showLink, title, w, stageTitle, practice) }
                // Both columns have equal weight, so they split the width left after the 8dp
                // spacing evenly.
                FlowColumn(stageTitle, Modifier.weight(1f)) {
                    PracticeFlowSecond(showLink, title, practice)
                }
            }
        }

        // The column scrolls when the list is taller than the box. rememberScrollState keeps the
        // offset across recompositions.
        2 -> Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            NText(title, 16, fontWeight = FontWeight.SemiBold)
            NText(stringResource(R.string.guide_flow_meta1), 13, palette.ter)
            NText(
                et("Seguimiento", "Follow-up"),
                13,
                palette.ter,
                FontWeight.SemiBold,
                Modifier.padding(top = 4.dp),
            )
            StageRow(
                "event",
                et("Reunión", "Meeting"),
                stringResource(R.string.guide_flow_note),
            )
            // Clipping before clickable keeps the touch ripple inside the rounded shape. The 48dp
            // minimum height keeps the tap target usable. The test tag lets UI tests find this
            // row.
            Row(
                cue(Modifier, true, Radius.control)
                    .clip(Radius.control)
                    .clickable {
                        // The row passes its own step number, 2, to the practice.
                        practice.pass(2)
                    }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 12.dp)
                    .testTag("guide-flow-open-note"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol(
                    "description",
                    18,
                    palette.primary,
                )
                NText(
                    et("Abrir nota vinculada", "Open linked note"),
                    13,
                    palette.primary,
                )
            }
        }

        else -> StageNote(stringResource(R.string.guide_flow_note)) {
            // This branch also catches negative step values, since only 0, 1 and 2 have their own
            // branches.
            NText(stringResource(R.string.guide_flow_turn1), 14)
            NText(stringResource(R.string.guide_flow_turn2), 14, palette.sec)
        }
    }
}
