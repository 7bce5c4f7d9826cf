/*
 * Builds the bottom sheet for the capture screen from the current sheet state, the snapshot in the
 * model and an optional selected item. A Recording sheet with an item becomes an ActionSheet of
 * entries derived from the item's row, and composition then returns. Every other case gets a title
 * chosen by sheet kind, with CaptureOptionsSheetBody inside a HalfSheet. Each entry reports back
 * through the action callback as a string command, often carrying the row id after a colon.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.cancelledDeletesAt
import com.alrerix.android.capture.cancelledKept
import com.alrerix.android.capture.transcribingAudio

@Composable
fun CaptureOptionsSheet(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    state: CaptureViewState,
    action: (String) -> Unit,
    change: (String, String) -> Unit
) {
    val palette = LocalNotesPalette.current
    // A recording's own sheet lists its actions instead of the option pickers.
    if (state.sheet == CaptureSheet.Recording && item != null) {
        val row = item.row
        val trashed = row.trashed
        // True only when transcribingAudio, given every row and all operations in the model
        // snapshot, returns a collection holding this row's id.
        val transcribing = transcribingAudio(
            model.snapshot.items.map { it.row },
            model.snapshot.operations
        ).contains(row.id)
        val deletesAt = cancelledDeletesAt(row)
        // A known deletion time takes precedence over the kept check; when neither applies,
        // nothing is added to the subtitle.
        val cancelled = if (deletesAt != null) {
            " · " + ct(C.CancelledUntil, cancelledDay(deletesAt))
        } else if (cancelledKept(row)) {
            " · " + ct(C.CancelledKept)
        } else {
            ""
        }
        val title = row.title
        val subtitle = captureTime(row.duration) + " · " + recordingDay(row.createdAt) + cancelled
        // Keyed on action so the lambda is rebuilt only when the callback itself changes.
        val dismiss = remember(action) { { action("dismiss-sheet") } }
        // Shown only for rows that are not trashed and are either COMPLETED or not being
        // transcribed; for example, an unfinished row that is not transcribing gets the Transcribe
        // label and sends continue:id.
        val open = if (!trashed && (row.state == "COMPLETED" || !transcribing)) {
            LibraryAction(
                "open_in_new",
                label = ct(if (row.state == "COMPLETED") C.Open else C.Transcribe),
                verb = Verb.Open,
                onClick = remember(action, row) {
                    { action(if (row.state == "COMPLETED") "open:${row.id}" else "continue:${row.id}") }
                }
            )
        } else {
            null
        }
        val listen = LibraryAction(
            "play_arrow",
            label = ct(C.Listen),
            onClick = remember(action, row) { { action("listen:${row.id}") } }
        )
        // The same slot holds either the progress entry, which sends activity, or retranscribe, so
        // the two never appear together.
        val progress = if (transcribing) {
            LibraryAction(
                "timeline",
                label = ct(C.UnderWay),
                onClick = remember(action) { { action("activity") } }
            )
        } else {
            LibraryAction(
                "restart_alt",
                label = ct(C.Retranscribe),
                onClick = remember(action, row) { { action("retranscribe:${row.id}") } }
            )
        }
        val restore = if (trashed) {
            LibraryAction(
                "restore_from_trash",
                label = ct(C.RestoreAudio),
                onClick = remember(action, row) { { action("restore-audio:${row.id}") } }
            )
        } else {
            null
        }
        val recover = if (row.pause == "PROCESS_DIED") {
            LibraryAction(
                "restore",
                label = ct(C.Recovered),
                onClick = remember(action, row) { { action("recover:${row.id}") } }
            )
        } else {
            null
        }
        // Offered only while the row has a deletion time and is not in the trash.
        val keep = if (deletesAt != null && !trashed) {
            LibraryAction(
                "bookmark",
                label = ct(C.KeepCancelled),
                onClick = remember(action) { { action("keep-cancelled") } }
            )
        } else {
            null
        }
        // listOfNotNull drops absent entries and keeps this order; listen and the progress slot
        // are always present, so the list has at least two entries.
        val actions = listOfNotNull(open, listen, progress, restore, recover, keep)
        // The delete entry goes in its own list: trashed rows send purge-confirm, all others send
        // trash.
        val delete = if (trashed) {
            LibraryAction(
                "delete_forever",
                label = ct(C.Purge),
                verb = Verb.Delete,
                onClick = remember(action) { { action("purge-confirm") } }
            )
        } else {
            LibraryAction(
                "delete",
                label = ct(C.Trash),
                verb = Verb.Delete,
                onClick = remember(action) { { action("trash") } }
            )
        }
        ActionSheet(title, subtitle, dismiss, actions, listOf(delete))
        // Returning here keeps the half sheet below from also being composed.
        return
    }
    // A Recording sheet with a null item reaches this when block and falls to the else branch.
    val title = ct(
        when (state.sheet) {
            CaptureSheet.Language -> C.Language
            CaptureSheet.Target -> C.Target
            CaptureSheet.Speakers -> C.Speakers
            CaptureSheet.Destination -> C.SaveIn
            CaptureSheet.Rename -> C.Rename
            CaptureSheet.Purge -> C.Purge
            CaptureSheet.LinkOld -> C.LinkOld
            CaptureSheet.CancelMeeting -> C.CancelMeetingTitle
            else -> C.Options
        }
    )
    val dismiss = remember(action) { { action("dismiss-sheet") } }
    HalfSheet(title, dismiss) {
        CaptureOptionsSheetBody(state, action, model, item, palette)
    }
}
