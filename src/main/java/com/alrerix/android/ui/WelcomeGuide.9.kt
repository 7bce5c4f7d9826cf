/*
 * Builds the bottom action strip of the welcome guide in one stateless composable that branches
 * first on the current scene and then on state read from GuideView: transcript, take, micReady,
 * bubbleOn and the progress record. Each branch emits one prominent button through guideBottomMain
 * and, when needed, quieter buttons through guideBottomQuiet. Each button carries a fixed string
 * key and calls one of the lambdas in GuideActions. Nothing is stored here, so every recomposition
 * recomputes which buttons appear from view and scene alone.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.alrerix.android.R

// Bottom action area of the welcome guide. Its buttons change with the current scene and with the
// transcript, dictation and take state; without a scene it offers the final actions.
@Composable
private fun GuideBottom(view: GuideView, scene: GuideScene?, actions: GuideActions) {
    // The palette comes from a composition local, so colours follow whatever LocalNotesPalette
    // provides where the guide is composed.
    val palette = LocalNotesPalette.current
    val progress = view.progress
    Column(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        when (scene) {
            GuideScene.Welcome -> {
                // Start stays disabled until an intent is chosen. The hint below shows under
                // exactly the same condition, so the two always appear together.
                guideBottomMain(stringResource(R.string.guide_start), null, "guide-start",
                    enabled = progress.intent != null, onClick = actions.next)
                if (progress.intent == null) NText(stringResource(R.string.guide_welcome_choose), color = palette.ter, size = 12,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp), textAlign = TextAlign.Center)
            }

            // When a transcript is Working or Done, the file actions give way to the dictation
            // offer. Every other transcript value, Failed included, keeps the pick-file layout.
            GuideScene.Practice -> when (view.transcript) {
                GuideTranscript.Working, GuideTranscript.Done -> {
                    NText(stringResource(R.string.guide_dictate_offer), 13, palette.sec, modifier = Modifier.padding(bottom = 4.dp))
                    guideBottomMain(stringResource(R.string.guide_dictate_try), "mic", "guide-dictate-try", onClick = actions.next)
                    guideBottomQuiet(palette, stringResource(R.string.guide_dictate_later), "guide-dictate-later", actions.dictationLater)
                }

                else -> {
                    guideBottomMain(stringResource(R.string.guide_transcribe_file), "upload_file", "guide-pick-file", onClick = actions.pickFile)
                    // Two boxes of equal weight split the row in half, so both secondary buttons
                    // get the same width whatever their label lengths.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            guideBottomQuiet(palette, stringResource(R.string.guide_transcribe_link), "guide-paste-link", actions.pasteLink)
                        }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // After a failure this slot offers recordings instead of skip. Skip
                            // then moves to its own line below, so it is shown exactly once in
                            // either case.
                            if (view.transcript == GuideTranscript.Failed) guideBottomQuiet(palette, stringResource(R.string.guide_transcribe_recordings), "guide-recordings", actions.recordings)
                            else guideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                        }
                    }
                    if (view.transcript == GuideTranscript.Failed) guideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                }
            }

            GuideScene.Mic -> {
                // Continue is gated on micReady, while skip stays usable, so a user without a
                // ready mic can still leave this scene.
                guideBottomMain(stringResource(R.string.guide_continue), null, "guide-continue", enabled = view.micReady, onClick = actions.next)
                guideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
            }

            // Idle and Failed both call actions.dictate and differ only in label and icon. Done
            // drops skip and advances with next.
            GuideScene.Dictation -> when (view.take) {
                GuideTake.Idle -> {
                    guideBottomMain(stringResource(R.string.guide_dictate_action), "mic", "guide-dictate", onClick = actions.dictate)
                    guideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                }

                GuideTake.Failed -> {
                    guideBottomMain(stringResource(R.string.guide_dictate_retry), "refresh", "guide-dictate-retry", onClick = actions.dictate)
                    guideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                }

                GuideTake.Done -> guideBottomMain(stringResource(R.string.guide_continue), null, "guide-continue", onClick = actions.next)
            }

            GuideScene.Bubble -> {
                // Once the bubble is on, continue is the only button. Before that, the user gets
                // the enable action plus skip.
                if (view.bubbleOn) guideBottomMain(stringResource(R.string.guide_continue), null, "guide-continue", onClick = actions.next)
                else guideBottomMain(stringResource(R.string.guide_bubble_action), "bubble_chart", "guide-bubble", onClick = actions.bubble)
                if (!view.bubbleOn) guideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
            }

            GuideScene.Capture -> {
                guideBottomMain(stringResource(R.string.guide_capture_action), "touch_app", "guide-capture", onClick = actions.captureMenu)
                guideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
            }

            // A null scene is the closing screen. It offers to open the note that was made, or
            // only finish when neither a transcript nor a dictation exists.
            null -> when {
                progress.transcript != null || progress.dictation != null -> {
                    // The transcript wins when both exist. With transcript and dictation both set,
                    // the transcript id is opened under the transcript label. The branch guard
                    // guarantees that at least one is non-null, which keeps the !! from throwing.
                    val id = progress.transcript ?: progress.dictation!!
                    // Keying remember on id and actions reuses the same click lambda across
                    // recompositions until either of them changes.
                    guideBottomMain(stringResource(if (progress.transcript != null) R.string.guide_final_open_transcript else R.string.guide_final_open_dictation), "description", "guide-final-open", onClick = remember(id, actions) { { actions.openNote(id) } })
                    // The quiet finish reuses the guide_start label, the same text as the lone
                    // finish button in the branch below.
                    guideBottomQuiet(palette, stringResource(R.string.guide_start), "guide-finish", actions.finish)
                }

                else -> guideBottomMain(stringResource(R.string.guide_start), null, "guide-finish", onClick = actions.finish)
            }

            else -> if (scene != null && scene.practice) {
                // This branch is reached only by scenes not matched above. Those whose practice
                // flag is unset render an empty area.
                val done = scene in progress.done
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Until the scene is listed in progress.done, skip is shown and continue is
                    // disabled. Afterwards skip disappears and continue is enabled.
                    if (!done) Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        guideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                    }
                    // When skip is hidden, this is the only weighted child, so continue spans the
                    // whole row.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        guideBottomMain(stringResource(R.string.guide_continue), null, "guide-continue", enabled = done, onClick = actions.next)
                    }
                }
            }
        }
    }
}
