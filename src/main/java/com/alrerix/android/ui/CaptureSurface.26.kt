/*
 * Renders the batch capture screen: a header with add and select controls, filter tabs, a progress
 * line with optional export, a scrollable list of queued files, capture options, and a footer with
 * the credit cost and the transcribe button. Every user intent leaves through the action callback
 * as a string command such as "select:<id>" or "retry-all", so the only view-state field written
 * here is filter. Progress, repeats and export text are derived from the model snapshot and the
 * batch run. The footer also collects the shared copy-progress flow to relabel the button while a
 * multi-file copy runs.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.CopyProgress
import com.alrerix.android.capture.PlanLink
import com.alrerix.android.capture.TranscribeCredits
import com.alrerix.android.net.ClientFailure

@Composable
private fun BatchSurface(
    model: CaptureSurfaceModel,
    state: CaptureViewState,
    action: (String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    Column(Modifier.fillMaxSize()) {
        CaptureHeader(ct(C.Batch), action)
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            TextAction(onClick = { action("pick-batch") }) { NText(ct(C.Add), 14, palette.primary) }
            TextAction(onClick = { action("select-all") }) {
                // The label flips on whether any batch id is unselected: with 3 files and 2
                // selected it offers select-all, and with all 3 selected it offers clear, but the
                // same "select-all" command is sent either way.
                NText(ct(if (state.batch.any { it !in state.selected }) C.SelectAll else C.Clear), 13, palette.primary)
            }
        }
        // The tab order here is the order the filter value is chosen from, and the new value is
        // written straight into the view state rather than sent as an action.
        PillTabs(listOf(ct(C.All), ct(C.Failed), ct(C.Ready), ct(C.Pending)), state.filter) {
            state.filter = it
        }
        val progress = batchProgress(state.batchRun, model.snapshot)
        // Remembered on progress and snapshot so the export body is rebuilt only when either
        // changes; a null result passes a null export handler to the progress line.
        val exportText = remember(progress, model.snapshot) { batchExportText(progress, model.snapshot) }
        val onExport = LocalExport.current
        val exportLabel = t(L.Export)
        val surfaceTitle = ct(C.Batch)
        // The progress line appears only once a run has at least one file.
        if (progress.total > 0) {
            BatchProgressLine(
                progress,
                exportText?.let { body ->
                    { exportBatch(onExport, exportLabel, surfaceTitle, body) }
                },
            )
        }
        // Maps batch file id to an earlier capture of the same file, keyed on snapshot, batch and
        // run so it is recomputed only when one of them changes.
        val repeats = remember(model.snapshot, state.batch, state.batchRun) {
            batchRepeats(state, model.snapshot)
        }
        Column(
            Modifier.weight(1f).background(palette.surface)
                .verticalScroll(rememberScrollState()).padding(top = 8.dp),
        ) {
            // Kept in batch order and limited to selected ids, so getValue below always finds an
            // entry.
            val selectedRepeatIds = state.batch.filter { it in state.selected && it in repeats }
            // The notice needs three things: repeats not yet kept, no run in progress (none
            // started, or finished), and at least one selected repeat; a run of 5 files still
            // going hides it.
            if (!state.repeatsKept && (progress.total <= 0 || progress.finished) &&
                selectedRepeatIds.isNotEmpty()
            ) {
                // Counts all selected batch files, not only the repeats, so the notice can set
                // repeats against the whole selection.
                val selectedCount = state.batch.count { it in state.selected }
                RepeatedFilesNotice(
                    repeats = selectedRepeatIds.map { repeats.getValue(it) },
                    selectedCount = selectedCount,
                    titles = model.noteTitles,
                    onAction = action,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                )
            }
            // The index and visible size feed segment so the filtered rows draw as one segmented
            // group.
            val visible = batchVisible(state, model.snapshot.items)
            visible.forEachIndexed { index, item ->
                val failed = item.row.state == "ERROR"
                val fileProgress = progress.of(item.row.id)
                val repeat = repeats[item.row.id]
                EntityRow(
                    title = item.row.title,
                    modifier = Modifier.segment(index, visible.size)
                        .testTag("batch-${item.row.id}"),
                    leading = {
                        WaCheckbox(item.row.id in state.selected) {
                            action(if (it) "select:${item.row.id}" else "deselect:${item.row.id}")
                        }
                    },
                    meta = listOfNotNull(
                        EntityMeta(captureTime(item.row.duration)),
                        when (fileProgress?.outcome) {
                            BatchOutcome.Ready -> EntityMeta(ct(C.Ready))
                            BatchOutcome.NoSpeech -> EntityMeta(stringResource(R.string.media_batch_state_no_speech))
                            BatchOutcome.Failed -> EntityMeta(ct(C.Failed), color = Color(palette.err.value))
                            BatchOutcome.Cancelled -> EntityMeta(ct(C.StateCancelled))
                            BatchOutcome.Pending -> EntityMeta(ct(C.Pending))
                            // Fallback mapping: COMPLETED shows ready, ERROR shows failed in the
                            // error colour, and any other state shows pending.
                            null -> EntityMeta(
                                ct(
                                    when (item.row.state) {
                                        "COMPLETED" -> C.Ready
                                        "ERROR" -> C.Failed
                                        else -> C.Pending
                                    },
                                ),
                                color = if (failed) Color(palette.err.value) else null,
                            )
                        },
                        fileProgress?.takeIf { it.outcome == BatchOutcome.Failed }?.let {
                            // Added only for a failed outcome; a missing failure code is looked up
                            // as "other".
                            EntityMeta(
                                text = stringResource(ClientFailure.reason(it.code ?: "other")),
                                color = Color(palette.err.value),
                            )
                        },
                        repeat?.let { old ->
                            EntityMeta(
                                stringResource(
                                    R.string.repeats_row,
                                    flowAgo(old.at, RelativeClock.now()),
                                    repeatTitle(old, model.noteTitles),
                                ),
                                "history",
                                Color(palette.warn.value),
                                Color(palette.warn.value),
                            )
                        },
                    ),
                    action = when {
                        // Action priority: a file still pending in the run gets cancel, else an
                        // ERROR row gets retry, else a repeat with a known note gets open-note,
                        // else no action, so an ERROR row that is pending again shows cancel, not
                        // retry.
                        fileProgress?.outcome == BatchOutcome.Pending ->
                            EntityAction(stringResource(R.string.media_batch_cancel_file)) {
                                action("cancel-file:${item.row.id}")
                            }
                        failed -> EntityAction(ct(C.Retry)) { action("retry:${item.row.id}") }
                        else -> repeat?.let { repeatNote(it, model.noteTitles) }?.let { note ->
                            EntityAction(stringResource(R.string.repeats_open)) { action("open-note:$note") }
                        }
                    },
                    trailing = {
                        QuietIcon("close", ct(C.Remove), 40, 18) { action("remove:${item.row.id}") }
                    },
                    onClick = { action("open:${item.row.id}") },
                    icon = null,
                    segmented = true,
                )
            }
            Spacer(Modifier.height(8.dp))
            val language = state.language?.let { spokenLanguageName(it) }
            CaptureRowOption("language", C.Language, language ?: ct(C.Detect)) { action("language") }
            SpeakersHint(state.transcribingFiles) {
                CaptureRowOption("people", C.Speakers, ct(C.Off)) { action("speakers") }
            }
            CaptureRowOption(
                "save_alt",
                C.SaveIn,
                ct(
                    when {
                        // A chosen destination note takes precedence over a folder; with neither,
                        // a new note is shown.
                        state.destination != null -> C.ThisNote
                        state.folder != null -> C.Folder
                        else -> C.NewNote
                    },
                ),
            ) { action("destination") }
            TextAction(onClick = { action("retry-all") }) { NText(ct(C.RetryAll), 13, palette.primary) }
            NText(ct(C.BatchSafe), 12, palette.ter, modifier = Modifier.padding(horizontal = 20.dp))
        }
        // Snapshot items that are both in the batch and selected; only these are priced.
        val filesReady = model.snapshot.items.filter { it.row.id in state.batch && it.row.id in state.selected }
        // Each file is priced from its meta "remaining" value, or its full row duration when that
        // key is absent, with speaker pricing applied only when speakersFor allows it and the row
        // kind is "FILE".
        val credits = filesReady.fold(0) { total, item ->
            total + TranscribeCredits.forMillis(
                item.meta.optLong("remaining", item.row.duration),
                speakersFor(state, item.row.duration) && item.row.kind == "FILE",
            )
        }
        val selectedCount = state.batch.count { it in state.selected }
        HorizontalDivider(color = palette.alt)
        // The cost line is shown only when something is selected, which also sets the button's top
        // padding below.
        if (selectedCount > 0) BatchCostLine(selectedCount, credits)
        val copy by CopyProgress.current.collectAsState()
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlowRow(Modifier.weight(1f)) {
                val pending = progress.pending
                // Cancel-all appears only with 2 or more pending files; with a single pending file
                // only that row's own cancel action remains.
                if (pending >= 2) TextAction(
                    onClick = { action("cancel-batch") },
                    modifier = Modifier.align(Alignment.CenterVertically).testTag("batch-cancel-all"),
                ) {
                    NText(ct(C.CancelAll), 13, LocalNotesPalette.current.primary)
                }
                // The plans link needs a non-empty selection and a shortfall for the summed
                // credits, and it stays hidden when LocalPlayEdition is true.
                val short = selectedCount > 0 && batchShortfall(credits) != null
                if (short && !LocalPlayEdition.current) {
                    TextAction(
                        onClick = { PlanLink.requested.value = true },
                        modifier = Modifier.align(Alignment.CenterVertically).padding(start = 4.dp)
                            .testTag("batch-plans"),
                    ) { NText(et("Ver planes", "See plans"), 13, palette.primary) }
                }
            }
            // The copy counters replace the label only while the model is busy and the copy spans
            // more than one file, e.g. file 2 of 4, and the button stays disabled for as long as
            // the model is busy.
            PrimaryButton(
                copy?.takeIf { model.busy && it.files > 1 }?.let {
                    et("Copiando {0} de {1}", "Copying {0} of {1}", it.file, it.files)
                } ?: ct(C.Transcribe),
                onClick = { action("transcribe-batch") },
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = if (selectedCount > 0) 8.dp else 16.dp,
                    end = 16.dp,
                    bottom = 16.dp,
                ).testTag("batch-transcribe"),
                height = 48,
                enabled = !model.busy,
            )
        }
    }
}
