/*
 * Draws the guide's assistant practice scene. AssistantPractice resolves its texts, builds three
 * step labels and passes them, with state from rememberPractice, to PracticeLayout, whose content
 * slot is filled by assistantPracticeContent. AskChip draws one suggested question as a full-width
 * tappable row.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

/**
 * A tappable chip showing a suggested question for the assistant.
 */
@Composable
private fun AskChip(text: String, cue: Boolean, onClick: () -> Unit) {
    val palette = LocalNotesPalette.current
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // Radius.control shape. heightIn keeps the tap target at least 48dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .cue(cue, Radius.control)
            .clip(Radius.control)
            .background(palette.tint)
            .clickable(onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("guide-ask-chip"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("auto_awesome", size = 18, color = palette.ai)
        // Weight 1f gives the text all the width left after the icon and the 8dp gap, so a long
        // question wraps instead of pushing the icon aside.
        NText(text, size = 14, color = palette.primary, modifier = Modifier.weight(1f))
    }
}

/**
 * Practice scene for the assistant: open it, ask the suggested question and accept all of its
 * changes.
 */
@Composable
fun AssistantPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val palette = LocalNotesPalette.current
    val prompt = stringResource(R.string.guide_ai_prompt)
    val folder = stringResource(R.string.guide_story_folder)
    // The same prompt fills the second step and goes to the content, so the step text and the
    // shown question agree.
    val steps = listOf(
        stringResource(R.string.guide_ai_step_open),
        stringResource(R.string.guide_ai_step_ask, prompt),
        stringResource(R.string.guide_accept_all_step),
    )
    // The step count comes from steps.size, so adding a label here changes how many steps are
    // tracked.
    val practice = rememberPractice(GuideScene.Assistant, steps.size, done, practiced)
    // The sheet starts closed, and remember keeps it across recompositions. This state object is
    // shared with the content.
    val sheetOpen = remember { mutableStateOf(false) }

    // Sample notes shown in the practice scene.
    val notePaper = listOf(
        R.string.guide_story_plan,
        R.string.guide_story_budget,
        R.string.guide_story_interview,
    ).map { stringResource(it) }

    PracticeLayout(
        title = stringResource(R.string.guide_ai_title),
        intro = stringResource(R.string.guide_ai_body),
        steps = steps,
        practice = practice,
        doneHint = stringResource(R.string.guide_ai_done),
        whereAfter = stringResource(R.string.guide_ai_where),
    ) {
        assistantPracticeContent(practice, notePaper, palette, prompt, folder, sheetOpen, this)
    }
}
