/*
 * Renders the body of the capture options sheet and picks its contents from state.sheet:
 * searchable spoken-language and translation-target lists, the speaker-separation switch with
 * count chips, destination and folder choice, rename, purge and link confirmations, the
 * cancel-meeting prompt, or the main settings list. Most choices go upward as string events
 * through onEvent, such as "folder:<id>" or "set-target:<code>". A few toggles, like summary and
 * speaker count, write straight into the shared mutable CaptureViewState instead.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.SpeakerCount

/**
 * Pages on which the speakers switch receives the covered duration; on every other page it is
 * passed null instead.
 */
private val SPEAKERS_COST_PAGES = setOf(
    CapturePage.File,
    CapturePage.Batch,
    CapturePage.Link,
    CapturePage.Retranscribe,
)

/**
 * Must be called inside a ColumnScope because the inner Column takes the remaining height with
 * weight; the item argument is only read to decide whether a meeting can be cancelled.
 */
@Composable
fun ColumnScope.captureOptionsSheet(
    state: CaptureViewState,
    onEvent: (String) -> Unit,
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    palette: NotesPalette,
) {
    // weight(1f) lets long option lists fill the space the sheet leaves and scroll there instead
    // of overflowing.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        if (state.sheet == CaptureSheet.Language || state.sheet == CaptureSheet.Target) {
            // Each keystroke updates state.query, which filters whichever list below is showing on
            // the next recomposition.
            OutlinedTextField(state.query, { state.query = it }, Modifier.padding(horizontal = 16.dp).fillMaxWidth(), label = { NText(ct(C.Search)) })
            if (state.sheet == CaptureSheet.Language) {
                // Only the spoken-language sheet offers automatic detection; its event carries no
                // code after the colon.
                CaptureRowOption("language", C.Detect, onClick = remember(onEvent) { { onEvent("set-language:") } })
            }
            // Targets are kept when either the shown name or the code contains the query, ignoring
            // case, so a query can match by code even when the name does not contain it.
            val options = if (state.sheet == CaptureSheet.Language) spokenLanguages(state.query) else TRANSLATE_LANGUAGES.map { (it.first to languageName(it.first)) }.filter { it.second.contains(state.query, true) || it.first.contains(state.query, true) }
            // One builder serves both lists: the sheet decides the prefix, so a target row sends
            // "set-target:<code>" and is tagged "capture-target-<code>".
            options.forEach { (code, name) -> OptionRow(LibraryAction("language", L.More, onClick = { onEvent("set-${if (state.sheet == CaptureSheet.Language) "language" else "target"}:$code") }, custom = name), tag = "capture-${if (state.sheet == CaptureSheet.Language) "language" else "target"}-$code") }
        } else if (state.sheet == CaptureSheet.Speakers) {
            // When recordingSeparates returns a value it decides the switch for the selected
            // recording; only when it is null does speakersShown derive it from state and the
            // covered milliseconds.
            val separates = recordingSeparates(state, model.snapshot.items)
            val covered = speakersMillis(state, model.snapshot.items)
            val shown = separates ?: speakersShown(state, covered)
            // Read during composition because the click lambda below cannot read a composition
            // local itself.
            val context = LocalContext.current
            SpeakersSwitch(shown, if (state.page in SPEAKERS_COST_PAGES) covered else null) {
                // With no per-recording value, the shared speaker setting flips and, while files
                // are being transcribed, the file diarization choice is stored; otherwise the
                // inverted value is recorded for the selected recording, and nothing happens when
                // selectedId is null.
                if (separates == null) {
                    state.toggleSpeakers(shown)
                    if (state.transcribingFiles) rememberFileSpeakers(context, state.fileDiarization)
                } else state.selectedId?.let { state.recordingSpeakers += it to !separates }
            }
            // The count question appears only while separation is on; a null count shows an
            // optional hint, and any chosen count shows a clear action that resets it to null.
            if (shown) Row(Modifier.padding(start = 20.dp, end = 8.dp).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                NText(stringResource(R.string.speakers_count_question), 14, modifier = Modifier.weight(1f))
                if (state.speakers == null) NText(stringResource(R.string.speakers_count_optional), 13, palette.ter, modifier = Modifier.padding(end = 12.dp))
                else TextAction(onClick = remember(state) { { state.speakers = null } }, modifier = Modifier.testTag("speakers-count-clear")) {
                    NText(stringResource(R.string.speakers_count_clear), 13, palette.primary)
                }
            }
            // One chip per value in SpeakerCount.RANGE; the chip equal to state.speakers is
            // active, and the row scrolls sideways when the chips are wider than the sheet.
            if (shown) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp).testTag("speakers-count"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (count in SpeakerCount.RANGE) LibraryChip(
                    count.toString(),
                    active = state.speakers == count,
                    minHeight = 48,
                    onClick = remember(state, count) { { state.speakers = count } },
                )
            }
        } else if (state.sheet == CaptureSheet.Destination) {
            CaptureRowOption("note_add", C.NewNote, onClick = remember(onEvent) { { onEvent("destination-new") } })
            // The current note can be chosen only when it has a non-blank title; otherwise the row
            // is disabled with DestinationRequired as its reason.
            CaptureRowOption("edit_note", C.ThisNote, disabled = C.DestinationRequired.takeIf { model.noteTitle.isBlank() }, onClick = remember(onEvent) { { onEvent("destination-current") } })
            OutlinedTextField(state.name, { state.name = it }, Modifier.padding(horizontal = 16.dp).fillMaxWidth(), label = { NText(ct(C.Folder)) })
            // Shares state.name with the folder field above, so the action stays disabled until
            // that text is non-blank.
            TextAction(onClick = remember(onEvent) { { onEvent("create-folder") } }, enabled = state.name.isNotBlank()) { NText(ct(C.NewFolder), 14, palette.primary) }
            // Only folders whose vaultId is null are listed.
            model.folders.filter { it.vaultId == null }.forEach { folder -> OptionRow(LibraryAction("folder", L.More, onClick = { onEvent("folder:${folder.id}") }, custom = folder.name)) }
        } else if (state.sheet == CaptureSheet.Rename) {
            OutlinedTextField(state.name, { state.name = it }, Modifier.padding(16.dp).fillMaxWidth(), label = { NText(ct(C.Title)) })
            CaptureCta(ct(C.Rename), "save-rename", onEvent)
        } else if (state.sheet == CaptureSheet.Purge) {
            NText(ct(C.PurgeBody), 15, modifier = Modifier.padding(20.dp))
            CaptureCta(ct(C.Purge), "purge", onEvent)
        } else if (state.sheet == CaptureSheet.LinkOld) {
            NText(ct(C.LinkOldBody), 15, modifier = Modifier.padding(20.dp))
            CaptureCta(ct(C.LinkOld), "link-old-confirm", onEvent)
        } else if (state.sheet == CaptureSheet.CancelMeeting) {
            NText(ct(C.CancelMeetingBody), 15, modifier = Modifier.padding(20.dp))
            // Two equal-width buttons: the outlined one only dismisses the sheet, the filled one
            // sends "cancel".
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier.weight(1f).heightIn(min = 48.dp).clip(Radius.control).border(1.dp, palette.edge, Radius.control).background(palette.raised)
                        .clickable(onClick = remember(onEvent) { { onEvent("dismiss-sheet") } })
                        .semantics { role = Role.Button }
                        .testTag("capture-keep-recording"),
                    contentAlignment = Alignment.Center,
                ) { NText(ct(C.KeepRecording), 14, modifier = Modifier.padding(horizontal = 8.dp), align = TextAlign.Center) }
                Box(
                    Modifier.weight(1f).heightIn(min = 48.dp).clip(Radius.control).background(palette.primary)
                        .clickable(onClick = remember(onEvent) { { onEvent("cancel") } })
                        .semantics { role = Role.Button }
                        .testTag("capture-cancel-meeting-confirm"),
                    contentAlignment = Alignment.Center,
                ) { NText(ct(C.CancelMeeting), 14, palette.onPrimary, weight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 8.dp), align = TextAlign.Center) }
            }
        } else if (state.sheet != CaptureSheet.Recording) {
            // The main settings list is the fallback for every sheet except Recording, which
            // leaves this area empty.
            CaptureRowOption("save_alt", C.SaveIn, value = ct(if (state.destination == null) C.NewNote else C.ThisNote), onClick = remember(onEvent) { { onEvent("destination") } })
            CaptureRowOption("language", C.Language, value = state.language?.let(::spokenLanguageName) ?: ct(C.Detect), onClick = remember(onEvent) { { onEvent("language") } })
            CaptureRowOption("translate", C.Target, value = state.target?.let(::languageName) ?: ct(C.No), onClick = remember(onEvent) { { onEvent("target") } })
            // On Dictation and Meeting pages the speakers row is disabled with MeetingNoSpeakers
            // as its reason.
            val unknownSpeakers = C.MeetingNoSpeakers.takeIf { state.page in listOf(CapturePage.Dictation, CapturePage.Meeting) }
            CaptureRowOption("groups", C.Speakers, onClick = remember(onEvent) { { onEvent("speakers") } }, disabled = unknownSpeakers)
            // The retry row appears only while photos are waiting, and shows how many.
            if (state.photosWaiting > 0) CaptureRowOption("restart_alt", C.RetryPhoto, value = state.photosWaiting.toString(), onClick = remember(onEvent) { { onEvent("retry-photos") } })
            // Summary flips locally in state without sending an event.
            CaptureRowOption("summarize", C.AddSummary, value = ct(if (state.summary) C.Yes else C.No), onClick = remember(state) { { state.summary = !state.summary } })
            CaptureRowOption("timeline", C.Activity, onClick = remember(onEvent) { { onEvent("activity") } })
            // Offered only on the Meeting page while the item is running or paused; a null item
            // hides it.
            if (state.page == CapturePage.Meeting && (item?.running == true || item?.paused == true)) {
                CaptureRowOption("save", C.CancelMeeting, onClick = remember(onEvent) { { onEvent("cancel-meeting") } })
            }
            CaptureRowOption("folder_special", C.Recordings, onClick = remember(onEvent) { { onEvent("recordings") } })
        }
    }
}
