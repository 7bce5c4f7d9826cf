/*
 * Resolves which files in a capture batch repeat an earlier capture, and turns each match into
 * wording and actions for an inline notice. batchRepeats joins the snapshot's rows with the batch
 * run's progress and asks RepeatedFiles for each batched id's earlier copy. repeatTitle and
 * repeatNote check that copy's note against the current note titles. RepeatedFilesNotice reports
 * choices to its caller as plain strings through action.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.capture.RepeatedFiles

/**
 * Turn the repeats the captures screen found into per-file notes. Built from the same rows
 * and in-flight outcomes the screen decides on.
 */
fun batchRepeats(state: CaptureViewState, snapshot: CaptureUiSnapshot): Map<String, RepeatedFiles.Earlier> {
    // If two items share an id, associate keeps the last row for that id.
    val rows = snapshot.items.associate { it.row.id to it.row }
    val finished = RepeatedFiles.Transcribed(rows.values.toList())
    val running = batchProgress(state.batchRun, snapshot)
    // Results follow state.batch order, and an id with no row in the snapshot is dropped.
    return state.batch.mapNotNull { id ->
        val outcome = running.of(id)?.outcome
        // The flag is true only when the running batch has an outcome for this id that is not
        // Failed, and false while no outcome exists.
        val row = finished.pending(rows[id] ?: return@mapNotNull null, outcome != null && outcome != BatchOutcome.Failed)
            ?: return@mapNotNull null
        id to row
    }.toMap()
}

/** The note an earlier copy lives in, when the note still exists and can be opened. */
fun repeatNote(earlier: RepeatedFiles.Earlier, noteTitles: Map<String, String>): String? =
    earlier.noteId?.takeIf(noteTitles::containsKey)

/** The earlier copy's note by its current title, falling back to the one it was filed under. */
fun repeatTitle(earlier: RepeatedFiles.Earlier, noteTitles: Map<String, String>): String =
    earlier.noteId?.let(noteTitles::get)?.takeIf(String::isNotBlank) ?: earlier.title

@Composable
fun repeatWhere(earlier: RepeatedFiles.Earlier, noteTitles: Map<String, String>): String {
    val context = LocalContext.current
    // The label is relative to the current clock, so it only updates when this is recomposed.
    val when_ = flowAgo(earlier.at, RelativeClock.now())
    val title = repeatTitle(earlier, noteTitles)
    // The counted string is used only when the earlier copy was seen more than once; a single
    // sighting uses the plain form.
    return if (earlier.times > 1) context.getString(R.string.repeats_where_times, earlier.times, when_, title)
    else context.getString(R.string.repeats_where, when_, title)
}

/** Where the repeats went, and the way to open them. */
@Composable
fun RepeatedFilesNotice(
    repeats: List<RepeatedFiles.Earlier>,
    of: Int,
    noteTitles: Map<String, String>,
    action: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Whether to offer skipping or keeping the repeats. */
    choose: Boolean = true,
) {
    if (repeats.isEmpty()) return
    val context = LocalContext.current
    // Set only for one repeat out of one file, so one repeat among three files gives no
    // where-line.
    val only = repeats.singleOrNull()?.takeIf { of == 1 }
    val title = if (repeats.size == 1 && of == 1) context.getString(R.string.repeats_one_title) else context.getString(R.string.repeats_many_title, repeats.size)
    val body = listOfNotNull(
        only?.let { repeatWhere(it, noteTitles) },
        context.getString(if (repeats.size == 1) R.string.repeats_one_body else R.string.repeats_many_body),
    ).joinToString("\n")
    // Without a choice on offer, the notice can only open the note of a single repeat.
    val openNote = if (!choose) only?.let { repeatNote(it, noteTitles) } else null
    InlineNotice(
        title = title,
        icon = "history",
        modifier = modifier.testTag("repeated-files-notice"),
        message = body,
        actionLabel = when {
            // A choice on offer always wins over opening a note.
            choose -> context.getString(R.string.repeats_skip)
            openNote != null -> context.getString(R.string.repeats_open)
            else -> null
        },
        onAction = when {
            choose -> ({ action("skip-repeats") })
            // The caller splits the id off the "open-note:" prefix; openNote is non-null only
            // while the note's id is still in noteTitles.
            openNote != null -> ({ action("open-note:$openNote") })
            else -> null
        },
        secondaryActionLabel = if (choose) context.getString(R.string.repeats_keep) else null,
        onSecondaryAction = if (choose) ({ action("keep-repeats") }) else null,
    )
}
