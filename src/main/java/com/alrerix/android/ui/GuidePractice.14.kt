/*
 * Runs an interactive walkthrough of correcting an email draft in four steps: select the draft,
 * open the bubble's action menu and choose correct, switch the result to teacher mode, then
 * replace the text. Progress lives in the practice object from rememberPractice. Each gesture
 * calls practice.pass with the index of the step it completes, and practice.at decides what the
 * stage shows. ResultSheet docks the shared result panel at the bottom of the stage box.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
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
import com.alrerix.android.overlay.BUBBLE_LANGUAGES
import com.alrerix.android.overlay.FanPage
import com.alrerix.android.overlay.FigureState
import com.alrerix.android.overlay.ResultModel
import com.alrerix.android.overlay.ResultPanel

@Composable
fun CorrectPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val steps = listOf(
        stringResource(R.string.guide_fix_step_select),
        stringResource(R.string.guide_fix_step_run),
        stringResource(R.string.guide_fix_step_teacher),
        stringResource(R.string.guide_replace_step),
    )
    // Tracks the Correct scene across four steps, one per entry in steps; done and practiced come
    // straight from the caller.
    val practice = rememberPractice(GuideScene.Correct, steps.size, done, practiced)
    // A null page means the menu is closed; only the bubble's callbacks open it, and choosing
    // correct closes it again.
    var page by remember { mutableStateOf<FanPage?>(null) }
    val fixed = stringResource(R.string.guide_fix_fixed)
    PracticeLayout(
        stringResource(R.string.guide_fix_title),
        stringResource(R.string.guide_fix_body),
        steps,
        practice,
        stringResource(R.string.guide_fix_done),
        stringResource(R.string.guide_fix_where),
    ) {
        StageMail(
            stringResource(R.string.guide_fix_to),
            stringResource(R.string.guide_fix_subject),
        ) {
            // Once the practice is done, the mail shows the corrected text in place of the
            // selectable draft.
            if (practice.done) {
                NText(fixed, 14)
            } else {
                // The draft shows as checked once at reaches 1, and it can be selected only while
                // step 0 is active.
                HoldToSelect(
                    label = stringResource(R.string.guide_fix_draft),
                    checked = practice.at >= 1,
                    enabled = practice.on(0),
                    onSelect = remember(practice) { { practice.pass(0) } },
                )
            }
        }
        // Steps 2 and 3 run in the result sheet; before that the bubble and its menu are on stage.
        when {
            // The panel's mode follows the step: at step 2 it shows quick mode with no
            // explanation, and at step 3 teacher mode with the why text, since takeIf gives null
            // on every other step.
            practice.at in 2..3 -> ResultSheet(
                ResultModel(
                    "",
                    true,
                    if (practice.at == 2) "quick" else "teacher",
                    null,
                    null,
                    fixed,
                    false,
                    null,
                    true,
                    stringResource(R.string.guide_fix_why).takeIf { practice.at == 3 },
                ),
                remember(practice) { { id ->
                    if (id == "mode:teacher") practice.pass(2)
                    // Each action id passes only its own step, and any other id does nothing here.
                    if (id == "replace") practice.pass(3)
                } },
            )
            // Any at of 4 or more matches neither branch, so after the result steps the stage
            // holds only the mail.
            practice.at < 2 -> {
                page?.let {
                    StageMenu(
                        fan(FanPage.ACTIONS),
                        remember(practice) { { id ->
                            if (id == "correct" && practice.on(1)) {
                                // The menu closes as correct is taken; the same choice outside
                                // step 1 is ignored.
                                page = null
                                practice.pass(1)
                            }
                        } },
                    )
                }
                // The first callback toggles the menu and the second only opens it; both do
                // nothing unless step 1 is active.
                StageBubble(
                    FigureState.IDLE,
                    practice.on(1),
                    remember(practice) { { if (practice.on(1)) page = if (page == null) FanPage.ACTIONS else null } },
                    remember(practice) { { if (practice.on(1)) page = FanPage.ACTIONS } },
                    Modifier.align(Alignment.BottomEnd).padding(8.dp),
                )
            }
        }
    }
}

/**
 * Scrolls vertically so a tall result panel stays reachable inside the stage, and the test tag
 * lets UI tests find the sheet.
 */
@Composable
private fun BoxScope.ResultSheet(state: ResultModel, onAction: (String) -> Unit) {
    Box(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().verticalScroll(rememberScrollState()).padding(4.dp)
            .testTag("guide-result")
    ) {
        ResultPanel(state, false, BUBBLE_LANGUAGES, onAction)
    }
}
