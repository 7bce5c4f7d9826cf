/*
 * Draws the recordings list by keeping only snapshot rows whose kind matches a CaptureKind name,
 * then splitting them by the trashed flag into a saved tab and a trash tab. The pill tabs write
 * state.trash and the list filter reads it, so picking a tab re-filters the rows on the next
 * composition. Each row's status, primary action and trailing content come from its state and
 * pause strings plus the set of ids that transcribingAudio returns. Every gesture leaves through
 * onAction as a string command, most of them carrying the row id.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.cancelledDeletesAt
import com.alrerix.android.capture.transcribingAudio

// Recordings tab of the capture surface: the header, the tab pills, and one entity row
// per recording with its status and actions.

@Composable
private fun RecordingsSurface(
    model: CaptureSurfaceModel,
    state: CaptureViewState,
    onAction: (String) -> Unit,
) {
    val p = LocalNotesPalette.current
    // Row kinds are compared as strings against the enum entry names, so a row whose kind matches
    // no CaptureKind name is left out of both tabs and both counts.
    val recordings = CaptureKind.entries.map { it.name }
    val items = model.snapshot.items.filter { it.row.kind in recordings }
    Column(Modifier.fillMaxSize()) {
        CaptureHeader(ct(C.Recordings), onAction)
        // Both counts come from items rather than shown, so each tab label keeps its number
        // whichever tab is selected; index 1 means trash, and any other index selects saved.
        PillTabs(
            listOf(
                "${ct(C.SavedTab)} · ${items.count { !it.row.trashed }}",
                "${ct(C.Trash)} · ${items.count { it.row.trashed }}",
            ),
            if (state.trash) 1 else 0,
            onSelect = { state.trash = it == 1 },
        )
        Column(
            Modifier
                .weight(1f)
                .background(p.surface)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
        ) {
            val snapshot = model.snapshot
            val shown = items.filter { it.row.trashed == state.trash }
            // Keyed on the snapshot read just above, so the transcribing set is rebuilt only when
            // the model exposes a different snapshot object. It is built from every snapshot row,
            // not only recordings.
            val transcribing = remember(snapshot) {
                transcribingAudio(
                    model.snapshot.items.map { it.row },
                    model.snapshot.operations,
                )
            }
            shown.forEachIndexed { index, item ->
                val (status, statusColor) = recordingStatus(
                    item,
                    transcribing.contains(item.row.id),
                )
                val completed = item.row.state == "COMPLETED"
                // A row counts as processing only on the saved tab, only when its state is not
                // COMPLETED, and only when its id is in the transcribing set. A COMPLETED row
                // whose id is still in the set shows Open.
                val processing = !state.trash && !completed && transcribing.contains(item.row.id)
                val cancelled = item.row.pause == "CANCELLED"
                // Rows in the trash never get a cancellation date, because takeUnless turns the
                // date into null and cancelledMeta stays null with it.
                val cancelledUntil = cancelledDeletesAt(item.row)?.takeUnless { state.trash }
                val cancelledMeta = cancelledUntil?.let { value ->
                    ct(C.CancelledUntil, cancelledDay(value))
                }
                // Cancelled rows leave the status out of meta because the cancelled trailing
                // branch shows it in a pill instead. The test tag carries the row id.
                EntityRow(
                    title = item.row.title,
                    modifier = segment(Modifier, index, shown.size).testTag(
                        "recording-${item.row.id}",
                    ),
                    leading = {
                        if (item.row.kind == "LINK") {
                            // Link rows get a plain symbol in place of the play button, so they
                            // send no play command.
                            Symbol("link", 22, p.sec)
                        } else {
                            QuietIcon(
                                "play_arrow",
                                ct(C.Listen),
                                32,
                                24,
                                p.primary,
                                onClick = { onAction("play-${item.row.id}") },
                            )
                        }
                    },
                    meta = listOfNotNull(
                        EntityMeta(captureTime(item.row.duration)),
                        EntityMeta(recordingDay(item.row.createdAt)),
                        if (cancelled) null else EntityMeta(status, color = statusColor),
                    ),
                    action = if (processing) {
                        // While a row is processing, its action only opens activity, so Transcribe
                        // cannot be sent again for it.
                        EntityAction(
                            ct(C.Activity),
                            onClick = { onAction("activity") },
                        )
                    } else EntityAction(
                        ct(
                            if (state.trash) C.RestoreAudio
                            else if (completed) C.Open
                            else C.Transcribe,
                        ),
                        onClick = {
                            if (state.trash) onAction("restore-${item.row.id}")
                            else if (completed) onAction("open-${item.row.id}")
                            else onAction("trans-${item.row.id}")
                        },
                    ),
                    onOptions = { onAction("options-${item.row.id}") },
                    optionsLabel = ct(C.Options),
                    trailing = when {
                        // Branch order sets precedence: PROCESS_DIED wins over processing, and
                        // processing wins over cancelled. A row that is both cancelled and
                        // processing therefore shows the under-way text.
                        item.row.pause == "PROCESS_DIED" -> ({
                            NText(
                                ct(C.Recovered),
                                13,
                                p.warn,
                                FontWeight.Medium,
                                Modifier
                                    .touchHeight()
                                    .clickable { onAction("recovery-${item.row.id}") }
                                    .wrapContentHeight(),
                            )
                        })
                        processing -> ({
                            NText(
                                ct(C.UnderWay),
                                13,
                                p.primary,
                                modifier = Modifier.testTag("recording-under-way-${item.row.id}"),
                            )
                        })
                        cancelled -> ({
                            Box(
                                Modifier
                                    .background(p.surfaceHigh, RoundedCornerShape(999.dp))
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                            ) {
                                NText(status, 11, statusColor, FontWeight.Medium)
                            }
                            // cancelledMeta is null on the trash tab, so the text falls back to
                            // empty there.
                            NText(cancelledMeta.orEmpty(), 12, p.ter)
                        })
                        else -> null
                    },
                )
            }
            // The link-old row appears only when legacy is positive, shows the count as its value,
            // and comes after all rows on either tab.
            if (model.legacy > 0) CaptureRowOption(
                "link",
                C.LinkOld,
                model.legacy.toString(),
                onClick = { onAction("link-old") },
            )
            // This note is always drawn, on both tabs, even when shown is empty.
            NText(
                ct(C.NothingDeleted),
                12,
                p.ter,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }
}
