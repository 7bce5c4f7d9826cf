/*
 * Builds a media batch's status from a local capture snapshot: batchFile classifies each capture
 * id from its latest transcribe and deliver operations, and batchProgress gathers those results
 * for the ids in the run. Summary and finished strings, the export text and the ask-across-files
 * data are all derived from that progress plus the same snapshot, which supplies titles, text and
 * metadata. BatchProgressLine shows the live summary, an optional export-all action and a progress
 * bar.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.net.ClientFailure

private const val BATCH_READ = 22000

/**
 * Operation states that count as still in flight; both the transcribe and the deliver operation
 * are checked against this set.
 */
private val working = setOf("pending", "sending", "provider_pending", "retry_wait")

/** Estimates a file's outcome from the local snapshot; null if the file is not in it. */
fun batchFile(id: String, snapshot: CaptureUiSnapshot): BatchFile? {
    val item = snapshot.items.firstOrNull { it.row.id == id } ?: return null
    val ops = snapshot.operations.filter { it.captureId == id }
    // The last operation of each command wins, so a retried transcribe replaces the outcome of an
    // earlier failed one.
    val t = ops.lastOrNull { it.command == "transcribe" }
    val d = ops.lastOrNull { it.command == "deliver" }
    // With no transcribe operation at all, the row state alone decides; a null state is never in
    // the set, so it gives false.
    val result = t?.state in setOf("acknowledged", "result_saved") ||
        (t == null && item.row.state == "COMPLETED")
    // Branch order matters: cancel beats failure, a transcribe failure beats a row ERROR, and
    // blank text reports NoSpeech before a pending delivery is treated as failed.
    return when {
        t?.state == "cancelled_preserved" || item.row.pause == "CANCELLED" ->
            BatchFile(id, BatchOutcome.Canceled, null)
        t?.state == "failed" -> BatchFile(id, BatchOutcome.Failed, ClientFailure.stored(t!!.error))
        t?.state in working -> BatchFile(id, BatchOutcome.Pending, null)
        result && item.text.isBlank() -> BatchFile(id, BatchOutcome.NoSpeech, null)
        // Transcription succeeded but delivery is stuck, so the file reports Failed with the plain
        // reason "delivery".
        d?.state == "delivery_pending" -> BatchFile(id, BatchOutcome.Failed, "delivery")
        result -> BatchFile(
            id,
            if (d?.state in working) BatchOutcome.Pending else BatchOutcome.Done,
            null,
        )
        item.row.state == "ERROR" -> BatchFile(id, BatchOutcome.Failed, ClientFailure.stored(t?.error))
        else -> BatchFile(id, BatchOutcome.Pending, null)
    }
}

/**
 * Ids missing from the snapshot are dropped by mapNotNull rather than counted.
 */
fun batchProgress(run: List<String>, snapshot: CaptureUiSnapshot) =
    BatchProgress(run.mapNotNull { batchFile(it, snapshot) })

private fun details(c: Context, p: BatchProgress): List<String> = buildList {
    if (p.failed > 0) add(
        c.getString(
            R.string.media_batch_failed,
            p.failed,
            p.reasons.joinToString(", ") { c.getString(it.first) + " " + it.second },
        ),
    )
    if (p.noSpeech > 0) add(c.getString(R.string.media_batch_no_speech, p.noSpeech))
    if (p.canceled > 0) add(c.getString(R.string.media_batch_canceled, p.canceled))
}

/**
 * Example: if progress gives done 3 and total 5, plus failures, the result is the progress line,
 * then the failed line, joined by " · ".
 */
fun batchSummary(context: Context, progress: BatchProgress): String = buildList {
    add(context.getString(R.string.media_batch_progress, progress.done, progress.total))
    addAll(details(context, progress))
}.joinToString(" · ")

fun batchFinished(context: Context, progress: BatchProgress): String = buildList {
    add(context.getString(R.string.media_batch_finished, progress.ok, progress.total))
    addAll(details(context, progress))
}.joinToString(" · ")

/** Null unless at least two Done files have text. */
fun batchAsk(progress: BatchProgress, snapshot: CaptureUiSnapshot): BatchAsk? {
    val items = progress.files
        .filter { it.outcome == BatchOutcome.Done }
        .mapNotNull { f -> snapshot.items.firstOrNull { it.row.id == f.id } }
        .filter { it.text.isNotBlank() }
    // Fewer than two usable files leaves nothing to compare, so no ask is offered.
    if (items.size < 2) return null
    return BatchAsk(
        names = items.map { it.row.title },
        notes = items.mapNotNull { it.meta.optString("deliveredNote").takeIf(String::isNotBlank) }.distinct(),
        loose = items.filter { it.meta.optString("deliveredNote").isBlank() }.map { it.row.title to it.text },
    )
}

/** Joins the text of Done files under title headings; null unless finished and non-empty. */
fun batchExportText(progress: BatchProgress, snapshot: CaptureUiSnapshot): String? {
    if (!progress.finished) return null
    val parts = progress.files
        .filter { it.outcome == BatchOutcome.Done }
        .mapNotNull { f -> snapshot.items.firstOrNull { it.row.id == f.id } }
        .filter { it.text.isNotBlank() }
        .map { "# ${it.row.title}\n\n${it.text.trim()}" }
    // Sections are split by a horizontal-rule line; an empty list gives null, not an empty string.
    return parts.takeIf { it.isNotEmpty() }?.joinToString("\n\n---\n\n")
}

/** Per-source share of the reading budget. */
fun BatchAsk.share(): Int = BATCH_READ / (notes.size + loose.size).coerceAtLeast(1)

fun BatchAsk.context(notesText: String): String {
    val loosePer = share()
    return buildList {
        add(notesText)
        loose.forEach { (n, t) -> add("# $n\n\n${clipText(t, loosePer)}") }
    }.filter(String::isNotBlank).joinToString("\n\n---\n\n")
}

fun clipText(text: String, max: Int): String =
    if (text.length <= max) text else text.take(max - 1).trimEnd() + "…"

fun batchAsks(context: Context, names: List<String>): List<QuickPrompt> {
    // Each name is wrapped in guillemets before being inserted into the three prompt strings.
    val joined = names.joinToString(", ") { "«$it»" }
    return listOf(
        QuickPrompt(
            "batch-common",
            "repeat",
            context.getString(R.string.media_batch_ask_common),
            context.getString(R.string.media_batch_ask_common_prompt, joined),
        ),
        QuickPrompt(
            "batch-tasks",
            "add_task",
            context.getString(R.string.media_batch_ask_tasks),
            context.getString(R.string.media_batch_ask_tasks_prompt, joined),
        ),
        QuickPrompt(
            "batch-differences",
            "difference",
            context.getString(R.string.media_batch_ask_differences),
            context.getString(R.string.media_batch_ask_differences_prompt, joined),
        ),
    )
}

@Composable
fun BatchProgressLine(
    progress: BatchProgress,
    onExport: (() -> Unit)? = null,
) {
    val t = LocalNotesPalette.current
    val context = LocalContext.current
    Column(
        Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp).fillMaxWidth()
            .testTag("batch-progress"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Non-breaking spaces keep each parenthesized group on one line.
            NText(
                batchSummary(context, progress)
                    .replace(Regex("""\([^)]*\)""")) { it.value.replace(' ', '\u00A0') },
                13,
                t.sec,
                modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
            )
            // The export action appears only when a callback is given.
            if (onExport != null) {
                TextAction(
                    onExport,
                    Modifier.testTag("batch-export-all"),
                    content = { NText(stringResource(R.string.media_batch_export_all), 13, t.primary) },
                )
            }
        }
        // Total is forced to at least 1, so an empty run shows 0 instead of dividing by zero.
        WaProgress(progress = { progress.done.toFloat() / progress.total.coerceAtLeast(1) }, color = t.primary, track = t.alt)
    }
}
