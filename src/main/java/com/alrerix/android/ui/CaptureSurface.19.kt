/*
 * Renders the screen shown after a capture ends. It has a header row, then a scrolling column with
 * finish progress, a meeting summary, an offer to re-enter the meeting, the transcript text and
 * one row per speaker. Every user intent leaves through the single onAction callback as a
 * colon-separated command string, such as "rename:<speaker>" or "retranscribe:<id>". Speakers come
 * from the row's JSON segments in the order they first appear. A local selected-note state opens a
 * move sheet over the screen.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.net.ClientFailure
import org.json.JSONArray
import org.json.JSONObject

/**
 * The title falls back from shortTitle to title to ct(C.Locked). The output action appears only
 * when resultsMode and showOutput are both true. It always sends "surface:output", and only its
 * label follows viewingResults, so the caller owns the toggle.
 */
@Composable
fun CaptureHeader(
    title: String?,
    onAction: (String) -> Unit,
    resultsMode: Boolean = false,
    viewingResults: Boolean = false,
    shortTitle: String? = null,
    showOutput: Boolean = true,
) {
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 20.dp, top = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconCircle(onClick = { onAction("minimize") }) { Icon(Icons.Rounded.ChevronLeft, tr("minimize")) }
        Text(shortTitle ?: title ?: ct(C.Locked),
            color = palette.body,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 10.dp).weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (resultsMode && showOutput) {
            TextAction({ onAction("surface:output") }, Modifier.padding(horizontal = 4.dp)) {
                Text(if (viewingResults) ct(C.BackToRecording) else ct(C.Output))
            }
        }
    }
}

@Composable
private fun FinishedSurface(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    state: CaptureViewState,
    onAction: (String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    val virtual = item != null && virtualMeeting(item)
    // The state is keyed on the row id, so switching to another recording clears any open move
    // sheet. Null means no sheet is shown.
    val selectedNoteState = remember(item?.row?.id) { mutableStateOf<String?>(null) }
    val speech = item?.row?.kind
    Column(Modifier.fillMaxSize()) {
        // Virtual meetings get a fixed finished label, non-meeting rows use their own title, and
        // anything else uses the fallback. The duration suffix uses 0 when there is no item.
        val title = if (virtual) et("Grabación terminada", "Recording finished")
        else if (item != null && item.row.kind != "MEETING") item.row.title
        else ct(C.Finished)
        CaptureHeader(
            title = title + " · " + captureTime(item?.row?.duration ?: 0),
            onAction = onAction,
        )
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // An explicit model.finish wins. Otherwise the progress is derived from the item and
            // the snapshot's operations.
            val progress = model.finish ?: finishProgress(false, null, item, model.snapshot.operations)
            val noted = et("Notas", "Notes")
            val done = progress as? FinishProgress.Done
            FinishProgressCard(
                progress = progress,
                noteTitle = done?.let { model.noteTitles[it.noteId] },
                whisperOperationId = item?.row?.takeIf {
                    ClientFailure.flow(it.kind) == "file"
                }?.id,
                onRetryAudio = onAction,
                offline = model.snapshot.settings["offline"] == "true",
                noteStatus = if (virtual && done != null) {
                    {
                        val folder = notePlace(model.noteFolders[done.noteId], model.folders, noted)
                        NotePlaceRow(
                            folder = folder,
                            onMove = remember(selectedNoteState, progress) {
                                { selectedNoteState.value = done.noteId }
                            },
                        )
                    }
                } else null,
            )
            // The summary appears only once progress has reached Ready, Inserting or Done.
            if (item != null && (progress == FinishProgress.Ready || progress == FinishProgress.Inserting || done != null)) {
                MeetingSummaryCard(
                    item = item,
                    operations = model.snapshot.operations,
                    onAction = onAction,
                )
            }
            // The offer is hidden while Closing or once meta "left" is true. The command carries
            // the row id and the formatted duration.
            if (virtual && item != null && progress != FinishProgress.Closing && !item.meta.optBoolean("left")) {
                ReenterMeetingCard(
                    onClick = remember(onAction, item) {
                        { onAction("startMeeting:continue:${item.row.id}:${captureTime(item.row.duration)}") }
                    },
                )
            }
            if (state.showResults && item != null) {
                if (item.text.isNotBlank()) NText(item.text, size = 15, lineHeight = 23.25f)
                if (item.translated.isNotBlank()) NText(item.translated, size = 15, lineHeight = 23.25f)
            }
            // A null segments field gives an empty array. A non-null string must parse as a JSON
            // array.
            val segments = item?.row?.segments?.let(::JSONArray) ?: JSONArray()
            val speakers = speakerOrder(segments)
            // Meeting rows show the label even with no speakers, so the fallback messages below
            // sit under it.
            if (speakers.isNotEmpty() || speech == "MEETING") {
                GroupLabel(ct(C.Speakers))
            }
            speakers.forEachIndexed { index, speaker ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NText(
                        speakerName(speaker, speakers, item?.meta?.optJSONObject("speakerNames")),
                        size = 12,
                        color = if (index % 2 == 0) palette.primary else palette.warn,
                        FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    TextAction(remember(onAction, speaker) {
                        { onAction("rename:$speaker") }
                    }) {
                        NText(ct(C.Rename), size = 13, color = palette.primary)
                    }
                }
            }
            // A pass counts as in flight when another item's meta has "previous" set to this row
            // id, has diarization set, and the item is not in ERROR.
            val diarizationInFlight = item != null && model.snapshot.items.any {
                it.row.id != item.row.id &&
                    it.meta.optString("previous") == item.row.id &&
                    it.meta.optBoolean("diarization") &&
                    it.row.state != "ERROR"
            }
            if (diarizationInFlight) {
                // A speaker-separation pass for this recording is already running.
            } else if (speakers.isEmpty() && item != null && speech == "MEETING" && done != null) {
                SeparateSpeakersOffer(onSeparate = remember(state, item, onAction) {
                    {
                        state.recordingSpeakers = state.recordingSpeakers + (item.row.id to true)
                        onAction("retranscribe:${item.row.id}")
                    }
                })
            } else if (speakers.isEmpty() && virtual) {
                NText(
                    et(
                        "Se transcribe sin separar hablantes. La grabación completa se conserva y puedes separarlos después.",
                        "Transcribed without separating speakers. The full recording is kept and you can separate them later.",
                    ),
                    size = 13,
                    color = palette.sec,
                )
            } else if (speakers.isEmpty() && speech == "MEETING") {
                NText(ct(C.MeetingNoSpeakers), size = 12, color = palette.ter)
            }
        }
    }
    // The sheet is composed after the main column. Moving sends "move-note:<noteId>:<folderId>"
    // and then clears the state, the same as dismissing.
    selectedNoteState.value?.let { noteId ->
        MoveNoteSheet(
            folders = model.folders,
            folderName = model.noteFolders[noteId],
            onMove = remember(selectedNoteState, onAction, noteId) {
                { folderId: String ->
                    onAction("move-note:$noteId:$folderId")
                    selectedNoteState.value = null
                }
            },
            onDismiss = remember(selectedNoteState) { { selectedNoteState.value = null } },
        )
    }
}

/**
 * Entries that are not objects, and blank or missing speaker fields, are skipped. Duplicates keep
 * their first position, so speakers A, B, A, C give [A, B, C].
 */
private fun speakerOrder(segments: JSONArray): List<String> {
    val speakers = mutableListOf<String>()
    for (i in 0 until segments.length()) {
        val speaker = segments.optJSONObject(i)?.optString("speaker").orEmpty()
        if (speaker.isNotBlank() && speaker !in speakers) speakers.add(speaker)
    }
    return speakers
}

@Composable
private fun speakerName(speaker: String, speakers: List<String>, names: JSONObject?): String {
    val index = speakers.indexOf(speaker)
    // A listed speaker gets its position plus one. Otherwise the digits in the id are used, and 1
    // if there are none. For example, an unlisted "speaker_3" gives 3.
    val number = if (index >= 0) index + 1 else speaker.filter { it.isDigit() }.toIntOrNull() ?: 1
    // With a single speaker, a stored name wins. Otherwise only a "speaker_<digits>" id is reduced
    // to its digits, so "speaker_2" becomes "2", and other ids stay unchanged.
    return if (speakers.size == 1) {
        names?.optString(speaker)?.takeIf { it.isNotBlank() }
            ?: speaker.replace(Regex("^speaker_(\\d+)$"), "$1")
    } else {
        // With several speakers, a stored name wins. Next, an unlisted id is shown raw. Otherwise
        // the label is the prefix, a letter and the number. Because number equals index plus one
        // here, index 1 gives "B — 2". The letter wraps after 26, so index 26 gives "A — 27".
        names?.optString(speaker)?.takeIf { it.isNotBlank() }
            ?: if (index < 0) speaker
            else "${ct(C.SpeakerPrefix)} ${('A' + (index.coerceAtLeast(number - 1) % 26))} — $number"
    }
}
