/*
 * Builds a practice scene in which the learner pauses a note and then accepts a suggestion shown
 * beneath it. A two-step tracker from rememberPractice drives the flow. The pause toggle flips
 * local state, a launched effect passes step 0 after a delay, and the chip row shown for step 1
 * either passes that step or restarts from step 0. One local flag feeds both the note card and the
 * meeting controls, so both always show the same paused state.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.PanelButton
import kotlinx.coroutines.delay

@Composable
/** Practice scene: pause, then accept the suggestion that appears. */
fun ContinuePractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val palette = LocalNotesPalette.current
    val steps = listOf(
        stringResource(R.string.guide_idea_step_pause),
        stringResource(R.string.guide_idea_step_accept)
    )
    // The step count comes from steps.size, which is 2, and done and practiced are handed straight
    // to the tracker.
    val practice = rememberPractice(GuideScene.Continue, steps.size, done, practiced)
    // Holds the paused state set by the meeting controls, and is read as paused by both NoteCard
    // and GuideMeetingControls.
    var accepted by remember { mutableStateOf(false) }

    // The suggestion appears a moment after the pause.
    LaunchedEffect(accepted) {
        if (accepted) {
            // Because the effect is keyed on the flag, every change cancels and restarts it, so
            // unpausing within 1.2 s drops the pending pass of step 0.
            delay(1_200)
            practice.pass(0)
            // Resetting the flag unpauses the controls and restarts the effect once more, which
            // then does nothing because the flag is false.
            accepted = false
        }
    }
    val base = stringResource(R.string.guide_idea_text)
    val ghost = stringResource(R.string.guide_idea_ghost)
    PracticeLayout(
        title = stringResource(R.string.guide_idea_title),
        intro = stringResource(R.string.guide_idea_body),
        steps = steps,
        practice = practice,
        explanation = stringResource(R.string.guide_idea_done) + " " +
            stringResource(R.string.guide_idea_more),
        reference = stringResource(R.string.guide_idea_where)
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            StageNote(stringResource(R.string.guide_story_plan)) {
                NoteCard(base, ghost, palette, paused = accepted)
                GuideMeetingControls(paused = accepted, onToggle = { accepted = it })
            }
        }
        // The suggestion row is composed only while practice.on(1) holds, and it sits across the
        // bottom of the content area.
        if (practice.on(1)) {
            FlowChipWrap(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(palette.raised)
                    .padding(8.dp)
                    .testTag("guide-suggestion")
            ) {
                // Only the accept button is wrapped in cue with Radius.control, which marks it as
                // the action to take.
                Box(cue(Modifier, true, Radius.control), Alignment.TopStart) {
                    PanelButton(
                        stringResource(R.string.guide_idea_accept),
                        primary = true,
                        icon = "check",
                        onClick = { practice.pass(1) }
                    )
                }
                // Discard and the other option both call restart(0), sending the learner back to
                // the pause step.
                PanelButton(stringResource(R.string.guide_idea_discard), onClick = {
                    practice.restart(0)
                })
                PanelButton(stringResource(R.string.guide_idea_other), onClick = {
                    practice.restart(0)
                })
            }
        }
    }
}
