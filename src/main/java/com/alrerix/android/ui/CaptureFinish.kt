/*
 * Reduces a capture's session, its item and its queued operations to a single FinishProgress case,
 * and then draws that case as a card. finishProgress checks the cases in a fixed priority order: a
 * delivered note first, then closing, no credits, failure, transcribing, inserting, and finally
 * ready or silent. FinishProgressCard turns each case into an icon, a title, an optional progress
 * bar and its buttons. Every user choice leaves the card as a plain string command through the
 * single action callback. When a dictation id is given and the case is a voice verdict, rendering
 * passes to VoiceIssueCard, which keeps its own mic switch and test state for that id.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alrerix.android.R
import com.alrerix.android.audio.MicProbe
import com.alrerix.android.capture.CaptureAction
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.capture.FileFailure
import com.alrerix.android.capture.PlanLink
import com.alrerix.android.capture.TranscriptionProgress
import com.alrerix.android.local.CaptureOperation

import kotlinx.coroutines.launch

// Operation states that still have work ahead of them.
private val working =
    listOf("pending", "sending", "provider_pending", "retry_wait", "delivery_pending")

/**
 * Derives what the finish card shows for [item] from the session, its chunks and the
 * queued operations that belong to this capture.
 */
fun finishProgress(
    stopping: Boolean,
    session: CaptureSession?,
    item: CaptureItem?,
    operations: List<CaptureOperation>,
    live: TranscriptionProgress.Step? = null,
): FinishProgress {
    // Only operations whose captureId matches this item's row id are considered, and every later
    // check reads ops or tracked rather than the full operations list.
    val ops = operations.filter { it.captureId == item?.row?.id }
    // Holds the error of the first failed translate operation, or "processing" when that error is
    // null. For example, a failed translate with error "no_credits" gives "no_credits", and one
    // with no error gives "processing".
    val untranslated = ops
        .firstOrNull { it.command == "translate" && it.state == "failed" }
        ?.let { it.error ?: "processing" }
    // A non-blank deliveredNote in the item's meta returns Done before any other check, so a
    // delivered capture shows Done even while its session is still recording or has issues.
    item?.meta?.optString("deliveredNote")?.takeIf { !it.isBlank() }?.let {
        return FinishProgress.Done(it, untranslated)
    }
    // Because Closing is returned before the credits and failure checks, a session that is still
    // recording never shows Failed or NoCredits.
    if (stopping || session?.state == CaptureState.RECORDING) return FinishProgress.Closing
    // Once delivery went through, a failed translation no longer blocks the close.
    val delivered = untranslated != null && ops.any { it.command == "deliver" && it.state != "failed" }
    // Operations with other commands never affect the failure or working checks. When delivered is
    // true, translate operations are dropped too, so their failed state cannot fail the card.
    val tracked = ops.filter {
        it.command in listOf("transcribe", "translate", "deliver") &&
            (!delivered || it.command != "translate")
    }
    // Credit problems are checked before the generic failure checks, so a credits action on the
    // session or on any chunk shows NoCredits even when other failures are present.
    if (session?.issue?.action == CaptureAction.CREDITS) return FinishProgress.NoCredits
    if (session?.chunks?.any { it.issue?.action == CaptureAction.CREDITS } == true) return FinishProgress.NoCredits
    // This is true when a transcribe operation is waiting to retry and FileFailure.retrying
    // accepts its error. Two of the failure checks below are relaxed while it holds.
    val retrying = tracked.any {
        it.command == "transcribe" && it.state == "retry_wait" && FileFailure.retrying(it.error)
    }
    // While a transcription is retrying, a session issue whose action is RETRY is ignored, but an
    // issue with any other action still produces Failed.
    val issue = session?.issue?.takeUnless { retrying && it.action == CaptureAction.RETRY }
    if (issue != null) return FinishProgress.Failed
    if (session?.chunks?.any { it.state == ChunkState.ERROR } == true) return FinishProgress.Failed
    // Any failed tracked operation produces Failed, and so does a still-working one that carries
    // an error. The exception is a transcribe operation while retrying is true. For example, a
    // deliver in "sending" with an error gives Failed, but a transcribe in "retry_wait" with a
    // retrying error does not.
    if (tracked.any {
            it.state == "failed" ||
                (it.state in working && it.error != null && !(retrying && it.command == "transcribe"))
        }
    ) return FinishProgress.Failed
    // A null session gives no chunks, so the transcribing branch is skipped and the decision falls
    // to the operation and text checks.
    val chunks = session?.chunks ?: emptyList()
    if (chunks.any { it.state != ChunkState.COMPLETED }) {
        // For example, three chunks with two completed give Transcribing(2, 3, percent, retrying),
        // where the percent comes from TranscriptionProgress.percent using the live step if there
        // is one.
        val done = chunks.count { it.state == ChunkState.COMPLETED }
        return FinishProgress.Transcribing(
            done,
            chunks.size,
            TranscriptionProgress.percent(done, chunks.size, live),
            retrying,
        )
    }
    // Reached only when every chunk is completed. Any tracked operation still in a working state
    // means the text is being inserted.
    if (tracked.any { it.state in working }) return FinishProgress.Inserting
    val text: CharSequence? = item?.text
    // A null item or blank text gives Silent, and any non-blank text gives Ready.
    return if (text != null && !text.isBlank()) FinishProgress.Ready else FinishProgress.Silent
}

/**
 * Draws one FinishProgress case. The commands sent through action are "finish" (retry), "deliver",
 * "open-note:<id>", "retranscribe:<title>", "trash-audio:<title>" and "cancel-transcription".
 */
@Composable
internal fun FinishProgressCard(
    progress: FinishProgress,
    noteTitle: String?,
    floating: Boolean = false,
    silentFile: String? = null,
    // When set, a voice verdict shows the voice issue card for this id instead.
    dictation: String? = null,
    // Extra content shown under the title row.
    place: (@Composable () -> Unit)? = null,
    // Shows an offline line while transcribing or inserting.
    offline: Boolean = false,
    action: (String) -> Unit,
) {
    // Only NoVoice and Silent are handed off, and the early return means none of this card is
    // drawn in that case.
    if (dictation != null && (progress is FinishProgress.NoVoice || progress == FinishProgress.Silent)) {
        VoiceIssueCard(progress, dictation, floating, action)
        return
    }
    val c = LocalNotesPalette.current
    val done = progress is FinishProgress.Done
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("capture-finish-progress")
            .clip(RoundedCornerShape(12.dp))
            .then(
                // Floating, the card draws its own border and surface.
                if (floating) Modifier
                    .border(1.dp, c.edge, RoundedCornerShape(12.dp))
                    .background(c.raised)
                else Modifier,
            )
            .background(
                when {
                    // When floating, these 8% tints are painted over the c.raised background drawn
                    // just before, because stacked background modifiers paint in order.
                    done -> c.ok.copy(alpha = 0.08f)
                    progress == FinishProgress.Failed || progress == FinishProgress.NoCredits -> c.err.copy(alpha = 0.08f)
                    else -> c.surface
                },
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The polite live region lets accessibility services announce the new title as the case
        // changes, without interrupting other speech.
        Row(
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when {
                done -> Symbol("check_circle", 18, c.ok)
                progress == FinishProgress.Failed -> Symbol("error", 18, c.err)
                progress == FinishProgress.NoCredits -> Symbol("workspace_premium", 18, c.err)
                progress == FinishProgress.Silent -> Symbol("graphic_eq", 18, c.ter)
                progress == FinishProgress.Ready -> Symbol("description", 18, c.primary)
                else -> Symbol("hourglass_empty", 18, c.primary)
            }
            NText(
                text = when (progress) {
                    // This when lists every case, so adding a FinishProgress case without a title
                    // here stops compilation.
                    FinishProgress.Closing -> ct(C.FinishClosing)
                    is FinishProgress.Transcribing ->
                        if (progress.retrying) ct(C.Retrying)
                        else ct(C.FinishTranscribing, progress.percent)
                    FinishProgress.Inserting -> ct(C.FinishInserting)
                    FinishProgress.Failed -> ct(C.FinishFailed)
                    FinishProgress.NoCredits -> ct(C.FinishNoCredits)
                    // With a silent file, the copy is about that file.
                    FinishProgress.Silent -> {
                        // The silent-file copy is shown whenever silentFile is non-null; the title
                        // string itself is used only for the action commands below.
                        if (silentFile != null) stringResource(R.string.media_batch_silent_body)
                        else ct(C.FinishSilent)
                    }
                    FinishProgress.Ready -> ct(C.FinishReady)
                    is FinishProgress.Done ->
                        if (noteTitle == null) ct(C.Delivered) else ct(C.DeliveredTo, noteTitle)
                    is FinishProgress.NoVoice -> stringResource(R.string.voice_issue_title)
                },
                size = 14,
                color = if (progress == FinishProgress.Failed || progress == FinishProgress.NoCredits) c.err else c.text,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        }
        place?.invoke()
        if (progress is FinishProgress.Transcribing) {
            // A retry or zero percent has no meaningful fraction, so an indeterminate bar is shown
            // instead.
            if (progress.retrying || progress.percent == 0) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.primary, trackColor = c.alt)
            } else {
                // The fraction is percent divided by 100 and animated between updates; for
                // example, 45 animates toward 0.45 from the previous value.
                val fraction by animateFloatAsState(progress.percent / 100f, label = "transcribing")
                WaProgress({ fraction }, color = c.primary, track = c.alt)
            }
        } else if (progress == FinishProgress.Closing || progress == FinishProgress.Inserting) {
            // Closing and Inserting carry no count, so they always use the indeterminate bar.
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.primary, trackColor = c.alt)
        }
        when (progress) {
            FinishProgress.Closing ->
                NText(ct(C.FinishClosingBody), 13, color = c.sec)
            FinishProgress.Failed ->
                PrimaryButton(ct(C.Retry), "refresh", { action("finish") }, height = 48)
            FinishProgress.NoCredits -> {
                // The play edition gets its own copy.
                val play = LocalPlayEdition.current
                NText(
                    ct(if (play) C.FinishNoCreditsBodyPlay else C.FinishNoCreditsBody),
                    13, color = c.sec,
                )
                // The web plan line is drawn in both editions and is told which edition is
                // running.
                PlayPlanWebLine(play = play)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only non-play builds offer the plans button.
                    if (!play) {
                        // The plans button sets the shared PlanLink.requested flag instead of
                        // calling action.
                        PrimaryButton(
                            ct(C.SeePlans),
                            "workspace_premium",
                            { PlanLink.requested.value = true },
                            height = 48,
                        )
                    }
                    TextAction({ action("finish") }, Modifier.heightIn(min = 48.dp)) {
                        NText(ct(C.Retry), 13, color = c.primary)
                    }
                }
            }
            FinishProgress.Ready ->
                PrimaryButton(ct(C.Insert), onClick = { action("deliver") }, height = 48)
            is FinishProgress.Done -> {
                // The reason "no_credits" selects the credits copy and the extra plan links. Any
                // other reason, including the "processing" fallback, shows the generic
                // untranslated line.
                progress.untranslated?.let { reason ->
                    // The note is complete but its translation is not.
                    NText(
                        stringResource(
                            if (reason == "no_credits") R.string.meeting_fix_untranslated_credits
                            else R.string.meeting_fix_untranslated,
                        ),
                        13,
                        color = c.err,
                        modifier = Modifier.testTag("capture-untranslated"),
                    )
                    if (reason == "no_credits") {
                        PlayPlanWebLine()
                    }
                    // As in the NoCredits case, the plans link is offered only outside the play
                    // edition, while PlayPlanWebLine is shown in both.
                    if (reason == "no_credits" && !LocalPlayEdition.current) {
                        TextAction({ PlanLink.requested.value = true }, Modifier.heightIn(min = 48.dp)) {
                            NText(ct(C.SeePlans), 13, color = c.primary)
                        }
                    }
                }
                // The open-note command appends progress.noteId after the colon, so the receiver
                // must split on the first colon.
                PrimaryButton(
                    ct(C.OpenNote),
                    "description",
                    { action("open-note:${progress.noteId}") },
                    Modifier.fillMaxWidth().testTag("capture-open-note"),
                    48,
                )
            }
            // Silent without a silentFile shows no actions. With one, the file title is the key in
            // both commands.
            FinishProgress.Silent -> silentFile?.let { title ->
                // A silent file can be transcribed again or deleted.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PrimaryButton(
                        stringResource(R.string.media_batch_try_again),
                        "refresh",
                        { action("retranscribe:$title") },
                        Modifier.testTag("silent-file-retry"),
                        48,
                    )
                    TextAction(
                        { action("trash-audio:$title") },
                        Modifier.heightIn(min = 48.dp).testTag("silent-file-delete"),
                    ) {
                        NText(stringResource(R.string.media_batch_delete), 13, color = c.primary)
                    }
                }
            }
            is FinishProgress.Transcribing, FinishProgress.Inserting -> {
                // The offline line appears only when the caller passes offline = true; otherwise
                // these two cases show just the background note.
                if (offline && (progress is FinishProgress.Transcribing || progress == FinishProgress.Inserting)) {
                    Row(
                        Modifier.testTag("capture-finish-offline"),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Symbol("wifi_off", 16, c.ter)
                        NText(
                            stringResource(R.string.meeting_fix_finish_offline),
                            13,
                            color = c.sec,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // Shown in both the transcribing and the inserting cases, whether or not the
                // device is offline.
                NText(
                    ct(C.FinishBackground),
                    13,
                    color = c.sec,
                )
                // A running transcription can be cancelled.
                if (progress is FinishProgress.Transcribing) {
                    // Only transcription can be cancelled; Inserting offers no cancel.
                    TextAction({ action("cancel-transcription") }, Modifier.heightIn(min = 48.dp)) {
                        NText(et("Cancelar transcripción", "Cancel transcription"), 13, color = c.primary)
                    }
                }
            }
            is FinishProgress.NoVoice -> {}
        }
    }
}

/**
 * Card for a take whose voice check failed: transcribe again or keep it, switch or
 * test the mic, or dismiss it, all through the same [action] pipe.
 */
@Composable
private fun VoiceIssueCard(
    progress: FinishProgress,
    id: String,
    floating: Boolean,
    action: (String) -> Unit,
) {
    // Used for both NoVoice and Silent. Silent counts as "not noVoice" throughout and gets the
    // empty-take copy and the transcribe-again action.
    val c = LocalNotesPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are keyed on id, so showing another take resets the switch panel, the test flag
    // and the last sample.
    var switching by remember(id) { mutableStateOf(false) }
    var testing by remember(id) { mutableStateOf(false) }
    var sample by remember(id) {
        mutableStateOf<MicProbe.Result?>(null)
    }
    // The tools can grow past the floating card.
    val scroll = rememberScrollState()
    val micName = takeMicName()
    // Only NoVoice carries a sound flag; for Silent this is always false.
    val sound = progress is FinishProgress.NoVoice && progress.sound
    val noVoice = progress is FinishProgress.NoVoice
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("voice-issue")
            .clip(RoundedCornerShape(12.dp))
            .then(
                if (floating) Modifier
                    .border(1.dp, c.edge, RoundedCornerShape(12.dp))
                    .background(c.raised)
                else Modifier,
            )
            .background(c.surface)
            .then(if (floating) Modifier.verticalScroll(scroll) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("graphic_eq", 18, c.ter)
            NText(
                stringResource(if (noVoice) R.string.voice_issue_title else R.string.voice_issue_empty_title),
                14, color = c.text, weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        }
        // The body names the mic.
        NText(
            when {
                // The empty-take body comes first, so a Silent case never reaches the sound or
                // silent-voice wording.
                !noVoice -> stringResource(R.string.voice_issue_empty, micName)
                sound -> stringResource(R.string.voice_issue_sound, micName)
                else -> stringResource(R.string.voice_issue_silent, micName)
            },
            13, color = c.sec,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Silent sends "retranscribe:<id>", while NoVoice sends "voice-anyway" to keep the
            // take as it is.
            PrimaryButton(
                stringResource(if (!noVoice) R.string.voice_issue_again else R.string.voice_issue_anyway),
                "refresh",
                { action(if (!noVoice) "retranscribe:$id" else "voice-anyway") },
                Modifier.testTag("voice-issue-transcribe"),
                48,
            )
            // This only toggles local state that opens or closes the switch tools below; no action
            // is sent.
            TextAction(
                { switching = !switching },
                Modifier.heightIn(min = 48.dp).testTag("voice-issue-switch"),
            ) {
                NText(stringResource(R.string.capture_health_mic_switch), 13, color = c.primary)
            }
            TextAction(
                {
                    // The guard stops a second test from starting while one is running. runMicTest
                    // gets setters for sample and testing, so it writes its result and the running
                    // flag back into this card's state.
                    if (!testing) {
                        testing = true
                        scope.launch { runMicTest(context, { sample = it }, { testing = it }) }
                    }
                },
                Modifier.heightIn(min = 48.dp).testTag("voice-issue-test"),
            ) {
                NText(stringResource(R.string.capture_health_mic_test), 13, color = c.primary)
            }
            // Dismissing goes through action, just like the transcribe button, so the caller
            // decides what discarding means.
            TextAction(
                { action("voice-dismiss") },
                Modifier.heightIn(min = 48.dp).testTag("voice-issue-dismiss"),
            ) {
                NText(stringResource(R.string.voice_issue_discard), 13, color = c.primary)
            }
        }
        // The tools panel is driven entirely by the three keyed states above.
        MicTakeTools(
            switching = switching,
            testing = testing,
            result = sample,
        )
        // This closing line is shown for both NoVoice and Silent.
        NText(stringResource(R.string.voice_issue_saved), 12, color = c.ter)
    }
    // Floating, scroll the opened tools into view.
    LaunchedEffect(switching, testing, sample) {
        // The effect reruns whenever switching, testing or sample changes. Since sample is a key,
        // a finished test scrolls the card again so the result is visible.
        if (floating && (switching || testing || sample != null)) scroll.animateScrollTo(scroll.maxValue)
    }
}
