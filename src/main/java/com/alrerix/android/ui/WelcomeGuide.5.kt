/*
 * Composable guide scenes that each read one GuideView snapshot and choose their headings, notices
 * and previews from its state fields, without changing any state themselves. TranscribeScene
 * follows the transcript state, MicScene follows microphone readiness and DictateScene follows the
 * take outcome. intentText pairs each guide intent with a headline and a sub-line. Every scene
 * starts with SceneHead and then adds its own widgets below it.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.TranscribeCredits
import com.alrerix.android.permissions.GuidedPermission
import com.alrerix.android.permissions.PermissionSteps
import com.alrerix.android.permissions.rememberPermissionGuide

/**
 * Returns the headline first and the sub-line second. The when has no else branch, so adding a
 * GuideIntent case stops compilation until that case gets its own pair.
 */
@Composable
private fun intentText(intent: GuideIntent): Pair<String, String> = when (intent) {
    GuideIntent.Dictate -> stringResource(R.string.guide_intent_dictate) to
        stringResource(R.string.guide_intent_dictate_sub)
    GuideIntent.Transcribe -> stringResource(R.string.guide_intent_transcribe) to
        stringResource(R.string.guide_intent_transcribe_sub)
    GuideIntent.Meetings -> stringResource(R.string.guide_intent_meetings) to
        stringResource(R.string.guide_intent_meetings_sub)
    GuideIntent.Notes -> stringResource(R.string.guide_intent_notes) to
        stringResource(R.string.guide_intent_notes_sub)
}

@Composable
private fun TranscribeScene(view: GuideView) {
    // Only the Meetings intent changes this scene: it swaps the title and adds the follow-up line
    // further down.
    val meeting = view.progress.intent == GuideIntent.Meetings
    SceneHead(
        title = stringResource(
            if (meeting) R.string.guide_transcribe_title_meeting else R.string.guide_transcribe_title,
        ),
        body = stringResource(R.string.guide_transcribe_body),
    )
    SceneSteps(
        listOf(
            stringResource(R.string.guide_transcribe_step_pick),
            stringResource(R.string.guide_transcribe_step_cost),
            stringResource(R.string.guide_transcribe_step_note),
        ),
        step = when (view.transcript) {
            // Failed goes back to step 0, the same as Idle, so a failed run looks as if it never
            // started. Done maps to 3, which equals the number of listed steps and so sits past
            // the last one.
            GuideTranscript.Idle, GuideTranscript.Failed -> 0
            GuideTranscript.Working -> 2
            GuideTranscript.Done -> 3
        },
    )
    when (view.transcript) {
        // The Idle notice fills the string's argument with TranscribeCredits.forSeconds(3600.0),
        // the credit figure for one hour of audio.
        GuideTranscript.Idle -> InlineNotice(
            text = stringResource(R.string.guide_transcribe_rate, TranscribeCredits.forSeconds(3600.0)),
            icon = "bolt",
            tone = NoticeTone.Info,
        )
        GuideTranscript.Working -> InlineNotice(
            text = stringResource(R.string.guide_transcribe_working),
            icon = "progress_activity",
            tone = NoticeTone.Info,
        )
        GuideTranscript.Failed -> InlineNotice(
            text = stringResource(R.string.guide_transcribe_failed),
            icon = "error",
            tone = NoticeTone.Error,
        )
        GuideTranscript.Done -> InlineNotice(
            text = stringResource(R.string.guide_transcribe_done),
            icon = "check_circle",
            tone = NoticeTone.Info,
        )
    }
    // Reads the meeting flag computed at the top of the function.
    if (meeting) {
        NText(
            text = stringResource(R.string.guide_transcribe_meeting_next),
            size = 13,
            color = LocalNotesPalette.current.ter,
        )
    }
    // The chain preview shows in every state except Done, so it stays visible through Working and
    // Failed.
    if (view.transcript != GuideTranscript.Done) {
        GuideLook(stringResource(R.string.guide_transcribe_look), "guide-look-transcribe") {
            ChainHint(palette = LocalNotesPalette.current)
        }
    }
}

@Composable
private fun MicScene(view: GuideView) {
    SceneHead(
        title = stringResource(R.string.guide_mic_title),
        body = stringResource(R.string.guide_mic_body),
    )
    // Once the microphone is ready, a static notice replaces the live level preview.
    if (view.micReady) {
        InlineNotice(text = stringResource(R.string.guide_mic_ready), icon = "mic", tone = NoticeTone.Info)
    } else {
        GuideLook(stringResource(R.string.guide_mic_look), "guide-look-mic") {
            LiveLevel(rememberPermissionGuide())
        }
    }
    // Permission steps always render, whatever micReady says, and list microphone before
    // notifications.
    PermissionSteps(
        guide = rememberPermissionGuide(),
        permissions = listOf(GuidedPermission.MICROPHONE, GuidedPermission.NOTIFICATIONS),
    )
}

@Composable
private fun DictateScene(view: GuideView) {
    val palette = LocalNotesPalette.current
    // Only Done gets the saved-note layout. Every other take state, Failed included, falls to the
    // else branch and shows the prompt again.
    when (view.take) {
        GuideTake.Done -> {
            SceneHead(
                title = stringResource(R.string.guide_dictate_done_title),
                body = stringResource(R.string.guide_dictate_done_body),
            )
            // The card title falls back to the default guide name when dictatedTitle is null or
            // blank. For example, "  " shows the default name.
            GuideNoteCard(
                title = view.dictatedTitle?.takeIf(String::isNotBlank) ?: stringResource(R.string.guide_name_dictate),
                meta = view.dictated,
                saved = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("check_circle", color = palette.ok, size = 20)
                NText(stringResource(R.string.guide_dictate_saved), size = 14, weight = FontWeight.Medium, color = palette.ok)
            }
        }
        else -> {
            SceneHead(
                title = stringResource(R.string.guide_dictate_title),
                body = stringResource(R.string.guide_dictate_body),
            )
            // The error notice appears only for Failed. takeKept chooses its wording, with one
            // message for a kept take and one for an empty take.
            if (view.take == GuideTake.Failed) {
                InlineNotice(
                    text = stringResource(
                        if (view.takeKept) R.string.guide_dictate_failed else R.string.guide_dictate_failed_empty,
                    ),
                    icon = "error",
                    tone = NoticeTone.Error,
                )
            }
            GuidePhrase()
            // The preview shows an on-device label above the local-first text, both in small type.
            GuideLook(stringResource(R.string.guide_dictate_look), "guide-look-dictate") {
                NText(
                    text = stringResource(R.string.guide_card_on_device),
                    size = 12,
                    weight = FontWeight.Medium,
                    mono = true,
                    color = palette.ok,
                )
                NText(
                    text = stringResource(R.string.refinement_local_first),
                    size = 12,
                    color = palette.ter,
                )
            }
        }
    }
}
