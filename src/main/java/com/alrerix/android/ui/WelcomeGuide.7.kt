/*
 * Builds the closing screen of a guided walkthrough. A heading's body text depends on whether the
 * user produced a transcript or a dictation. A card below lists every scene except Welcome, each
 * marked done, working or skipped. When the bubble scene is listed and the bubble is off, its row
 * offers an activate button that calls back through the supplied actions. Scene and part labels
 * are resolved to localized strings during composition.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alrerix.android.R

@Composable
private fun FinalScene(view: GuideView, actions: GuideActions) {
    val palette = LocalNotesPalette.current
    SceneHead(
        stringResource(R.string.guide_final_title),
        stringResource(
            when {
                // A transcript takes priority over a dictation, so if both are set the transcript
                // body is shown, and if neither is set the generic body is used.
                view.progress.transcript != null -> R.string.guide_final_body_transcript
                view.progress.dictation != null -> R.string.guide_final_body_dictation
                else -> R.string.guide_final_body
            },
        ),
    )
    Column(
        Modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(palette.raised)
            .border(1.dp, palette.edge, Radius.card)
            .padding(vertical = 4.dp),
    ) {
        // Rows follow the order of progress.scenes with every Welcome entry removed, and a scene
        // counts as done only when progress.done contains it.
        view.progress.scenes.filterNot { it == GuideScene.Welcome }.forEach { scene ->
            val done = view.progress.done.contains(scene)
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol(
                    if (done) "check_circle" else "radio_button_unchecked",
                    size = 20,
                    tint = if (done) palette.ok else palette.ter,
                )
                NText(sceneName(scene), size = 14, modifier = Modifier.weight(1f))
                // For the Bubble scene with the bubble off, the activate button replaces the
                // status label entirely, so the row shows no done or skipped text even when the
                // scene is done.
                if (scene == GuideScene.Bubble && !view.bubbleOn) {
                    TextAction(
                        onClick = actions.bubble,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("guide-final-bubble"),
                    ) {
                        NText(
                            stringResource(R.string.guide_bubble_activate),
                            size = 13,
                            color = palette.primary,
                            weight = FontWeight.Medium,
                        )
                    }
                } else {
                    NText(
                        stringResource(
                            when {
                                // Done is checked first, so a finished Transcribe scene never
                                // reads as working. Only Transcribe can show working, and only
                                // while view.transcript is Working. Any other unfinished scene
                                // reads as skipped.
                                done -> R.string.guide_done_state
                                scene == GuideScene.Transcribe &&
                                    view.transcript == GuideTranscript.Working ->
                                    R.string.guide_working_state
                                else -> R.string.guide_skipped_state
                            },
                        ),
                        size = 12,
                        color = palette.ter,
                    )
                }
            }
        }
    }
}

@Composable
private fun sceneName(scene: GuideScene): String = stringResource(
    when (scene) {
        GuideScene.Transcribe -> R.string.guide_name_transcribe
        GuideScene.Mic -> R.string.guide_name_mic
        GuideScene.Dictate -> R.string.guide_name_dictate
        GuideScene.Bubble -> R.string.guide_name_bubble
        GuideScene.OutputLanguage -> R.string.guide_name_output
        GuideScene.Prompt -> R.string.guide_name_prompt
        GuideScene.ReadAloud -> R.string.guide_name_read
        GuideScene.Translate -> R.string.guide_name_translate
        GuideScene.Correct -> R.string.guide_name_correct
        GuideScene.Files -> R.string.guide_name_files
        GuideScene.Meeting -> R.string.guide_name_meeting
        GuideScene.Continue -> R.string.guide_name_continue
        GuideScene.Assistant -> R.string.guide_name_assistant
        GuideScene.Tasks -> R.string.guide_name_tasks
        GuideScene.Links -> R.string.guide_name_links
        GuideScene.Flows -> R.string.guide_name_flows
        GuideScene.Graph -> R.string.guide_name_graph
        else -> R.string.guide_name_capture
    },
)

/**
 * Maps each guide part to its localized label, read during composition the same way sceneName is.
 */
@Composable
private fun partName(part: GuidePart): String = stringResource(
    when (part) {
        GuidePart.Start -> R.string.guide_part_start
        GuidePart.Bubble -> R.string.guide_part_bubble
        GuidePart.App -> R.string.guide_part_app
    },
)
