/*
 * Renders one Compose screen for each step of a guided tasks practice, chosen by practice.at. Each
 * screen moves on only when a user action calls practice.pass with that screen's own stage number.
 * The asked flag lives in caller-owned MutableState, so it keeps its value across recompositions
 * and stages: stage 0 sets it and stage 1 clears it. Callers must supply at least one task and at
 * least as many details as tasks.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

// Content of the tasks practice layout, one screen per practice stage.
@Composable
private fun BoxWithConstraintsScope.TasksPracticeStage(
    practice: Practice,
    tasks: List<String>,
    palette: NotesPalette,
    stageUtterance: String,
    askedState: MutableState<Boolean>,
    details: List<String>,
    stageAdd: String,
) {
    // Delegated property, so every write to asked goes straight into the caller's askedState.
    var asked by askedState
    // Any value above 2 falls to the last branch, so the final screen stays on show after stage 3
    // is passed.
    when (practice.at) {
        0 -> Column(Modifier.fillMaxSize()) {
            // Weight 1 gives the note all the height left above the bottom ask panel.
            Box(Modifier.weight(1f)) {
                StageNote(
                    stringResource(R.string.guide_story_call),
                ) {}
            }
            Column(
                modifier = Modifier.fillMaxWidth().background(palette.raised)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Once asked, the chip starts the stage; before that only the ask button shows.
                if (asked) AskChip(stageUtterance, true) { practice.pass(0) } else Box(
                    cue(Modifier, true, Radius.pill),
                    contentAlignment = Alignment.TopStart,
                ) {
                    PrimaryButton(
                        et("Pregunta", "Ask"), "auto_awesome", { asked = true },
                        Modifier.testTag("guide-note-ask"), 48, true,
                    )
                }
            }
        }
        // Unlike stage 2, this stage hands its scroll state to FollowEnd.
        1 -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState().also { FollowEnd(it, true) })
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ChatLine(stageUtterance, true)
            NText(stringResource(R.string.guide_task_reply), 14)
            // Each task is paired with the create_task action. When the callback fires, asked is
            // cleared before stage 1 is passed, so a later return to stage 0 shows the ask button
            // again instead of the chip.
            StageApprovals(tasks.map { "create_task" to it }, 1, practice) {
                asked = false
                practice.pass(1)
            }
        }
        2 -> {
            Column(
                Modifier.fillMaxSize().verticalScroll(
                    rememberScrollState(),
                ),
            ) {
                StageBar(
                    "checklist",
                    stringResource(R.string.guide_story_folder), et("Tareas", "Tasks"),
                )
                // details[i] is read by index, so a details list shorter than tasks throws here.
                // Only row 0 gets the true flag, and only a tap on it passes stage 2; taps on
                // other rows do nothing.
                tasks.forEachIndexed { i, t ->
                    StageRow(
                        "radio_button_unchecked",
                        t,
                        details[i],
                        i == 0,
                        "guide-task-$i",
                    ) { if (i == 0) practice.pass(2) }
                }
            }
        }
        else -> {
            // tasks[0] makes an empty task list throw on this final screen.
            StageNote(
                tasks[0],
            ) {
                NText(
                    et("Vínculos", "Links"),
                    13,
                    palette.ter,
                    FontWeight.SemiBold,
                )
                // Until practice.done is set, the link button is shown; after that, a row for
                // stageAdd with the folder label replaces it.
                if (!practice.done) Box(
                    cue(Modifier, true, Radius.pill),
                    contentAlignment = Alignment.TopStart
                ) {
                    PrimaryButton(
                        et(
                            "Vincular",
                            "Link"
                        ), "link", { practice.pass(3) }, Modifier.testTag("guide-task-link"), 48, true
                    )
                } else StageRow("description", stageAdd, stringResource(R.string.guide_story_folder))
                // The journal heading and its log text show whether or not the link step is done.
                NText(
                    et("Bitácora", "Journal"),
                    13,
                    palette.ter,
                    FontWeight.SemiBold,
                )
                NText(
                    stringResource(R.string.guide_task_log),
                    14
                )
            }
        }
    }
}
