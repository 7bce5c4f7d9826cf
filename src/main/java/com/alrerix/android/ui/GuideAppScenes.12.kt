/*
 * Draws the practice panel of the guide scene that teaches linking one note to another, one layout
 * per practice step. The panel reads only `practice.at`, and each highlighted control calls
 * `practice.pass` with the step it belongs to. So step 0 opens the picker, step 1 picks the
 * target, step 2 follows the new link, and any later value shows the linked note. The only state
 * of its own is the picker's tab index. `linkLabel` serves as the picked row, the inline link and
 * the title of the opened note.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

// Practice panel of the links scene; its content follows the practice's current step.
@Composable
private fun BoxWithConstraintsScope.LinksPracticeBody(practice: Practice, linkLabel: String, palette: NotesPalette) {
    // Steps 0 and 2 share the note layout and differ only in the toolbar and the inline link. Step
    // 1 is the picker, and every other value falls through to the opened note.
    when (practice.at) {
        0, 2 -> Column(Modifier.fillMaxSize()) {
            // Giving the note weight 1 makes it take the leftover height, which keeps the step 0
            // toolbar pinned to the bottom of the column.
            Box(Modifier.weight(1f)) {
                StageNote(stringResource(R.string.guide_story_plan)) {
                    NText(stringResource(R.string.guide_link_plan_line), size = 14)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With `fill = false` this text may shrink but never claims spare width.
                        // So at step 2 the link sits right after it, and a long sentence cannot
                        // push the one-line label out of the row.
                        NText(stringResource(R.string.guide_link_line_start), size = 14, modifier = Modifier.weight(1f, false))
                        // The link shows only after step 1 has passed, and tapping it passes step
                        // 2. `remember(practice)` rebuilds the lambda if a different practice
                        // object arrives.
                        if (practice.at == 2) {
                            NText(
                                linkLabel,
                                size = 14,
                                color = palette.primary,
                                weight = FontWeight.Medium,
                                modifier = Modifier
                                    .cue(highlighted = true, radius = Radius.control)
                                    .clickable(onClick = remember(practice) { { practice.pass(2) } })
                                    .padding(horizontal = 4.dp, vertical = 2.dp)
                                    .testTag("guide-link"),
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
            // The toolbar exists only at step 0, so at step 2 the note fills the whole column.
            if (practice.at == 0) Row(
                modifier = Modifier.fillMaxWidth().background(palette.raised).padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("format_bold", size = 20, color = palette.sec)
                Symbol("format_list_bulleted", size = 20, color = palette.sec)
                Spacer(Modifier.weight(1f))
                // Clipping before `clickable` keeps the press feedback inside the pill.
                // `heightIn(min = 48.dp)` keeps a 48 dp touch height even though the icon is only
                // 20.
                Row(
                    modifier = Modifier
                        .cue(highlighted = true, radius = Radius.pill)
                        .clip(Radius.pill)
                        .clickable(onClick = remember(practice) { { practice.pass(0) } })
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 12.dp)
                        .testTag("guide-link-note"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Symbol("data_array", size = 20, color = palette.primary)
                    NText(et("Enlazar nota", "Link a note"), size = 14, color = palette.primary)
                }
            }
        }
        1 -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // This state is remembered inside the step 1 branch, so it is forgotten once the step
            // moves on. Re-entering step 1 starts again at index 0.
            var tab by remember { mutableIntStateOf(0) }
            Box(Modifier.padding(top = 8.dp)) {
                PillTabs(
                    listOf(et("Todo", "All"), et("Notas", "Notes"), et("Tareas", "Tasks"), et("Tarjetas", "Cards"), "Vault"),
                    index = tab,
                    48,
                    onSelect = remember { { index: Int -> tab = index } },
                )
            }
            // Index 0 shows every row and 1 shows the three notes, while 2 shows only the task and
            // 3 only the card. Index 4 shows nothing. Only the `guide-link-pick` row advances the
            // practice, so on indexes 2–4 step 1 cannot pass until the user switches back.
            if (tab <= 1) {
                StageRow(
                    "description",
                    linkLabel,
                    selected = true,
                    tag = "guide-link-pick",
                    onClick = remember(practice) { { practice.pass(1) } },
                )
                // These rows have no click handler, so tapping them leaves the step unchanged.
                StageRow("description", stringResource(R.string.guide_story_shopping))
                StageRow("description", stringResource(R.string.guide_story_interview))
            }
            if (tab == 0 || tab == 2) StageRow(
                "radio_button_unchecked",
                stringResource(R.string.guide_task_one),
            )
            if (tab == 0 || tab == 3) StageRow(
                "view_kanban",
                stringResource(R.string.guide_flow_card1),
            )
        }
        else -> StageNote(linkLabel) {
            // No control here calls `pass`, so once this branch shows, the panel stops advancing.
            NText(stringResource(R.string.guide_story_budget_body), size = 14)
            NText(stringResource(R.string.guide_link_budget_more), size = 14, color = palette.sec)
        }
    }
}
