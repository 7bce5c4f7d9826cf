/*
 * Builds the body of the transcription sheet: a scrollable column of options for the current
 * source, followed by the start button placed after it. The page held in CaptureViewState picks
 * the branch: a link field, a file picker row, or the retranscribe options. After the scroll area,
 * the code works out whether starting is allowed and which cost label to show. It combines the
 * candidate item, the link step held by LinkAudio and the speaker setting to do this. Taps leave
 * as string keys through onAction, except the summary toggle, which writes the state directly.
 */
package com.alrerix.android.ui

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.LinkAudio
import com.alrerix.android.capture.RepeatedFiles
import com.alrerix.android.capture.TranscribeCredits
import com.alrerix.android.capture.WavAudio

@Composable
internal fun ColumnScope.TranscriptionSheetContent(
    state: CaptureViewState,
    onAction: (String) -> Unit,
    busy: Boolean,
    candidate: CaptureItem?,
    repeat: RepeatedFiles.Earlier?,
    nameOf: Map<String, String>,
    onLinkChange: (String, String) -> Unit,
    palette: NotesPalette,
    sizable: Boolean,
    pro: Boolean,
    effectiveSpeakers: Boolean?,
) {
    // With weight(1f, fill = false) the scroll area takes only the height its content needs, up to
    // the space left over, so the button emitted after it in the same ColumnScope stays in view.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The notice about an earlier matching file appears only when one was found, and it is
        // passed as a one-element list.
        if (repeat != null) {
            RepeatedFilesNotice(
                listOf(repeat),
                1,
                nameOf,
                onAction,
                Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp),
                false,
            )
        }
        // The Link page shows the URL input, and Retranscribe shows no source row at all. Every
        // other page shows the file row with its pick button.
        if (state.page == CapturePage.Link) {
            LinkField(state, onLinkChange, onAction)
        } else if (state.page != CapturePage.Retranscribe) {
            Row(
                modifier =
                    Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 6.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.surface)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("audio_file", 26, palette.primary)
                Column(
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With no candidate, the title slot shows the Choose prompt and no duration
                    // line is drawn.
                    NText(
                        text = candidate?.row?.title ?: ct(C.Choose),
                        size = 14,
                        weight = FontWeight.Medium,
                    )
                    if (candidate != null) {
                        NText(
                            text = captureTime(candidate.row.duration),
                            size = 12,
                            color = palette.ter,
                        )
                    }
                }
                // The label changes from Choose to Change once a file is set, but the tap always
                // sends "pick".
                TextAction({ onAction("pick") }) {
                    NText(
                        text = ct(if (candidate == null) C.Choose else C.Change),
                        size = 13,
                        color = palette.primary,
                    )
                }
            }
        }

        // A null language is shown with the Detect label.
        CaptureRowOption("language", C.Language, state.language?.let { spokenLanguageName(it) } ?: ct(C.Detect), onTap = { onAction("language") })
        SpeakersHint(state.transcribingFiles) {
            TranscriptionSpeakersRow(effectiveSpeakers, state, candidate, onAction)
        }
        // Size of the whole file and the credits one hour costs with and without speakers.
        if (sizable && candidate != null) {
            // The size comes from WavAudio.bytes applied to the row's duration, not from the
            // stored file. The two credit figures are priced for 3600 seconds, first with the true
            // flag and then without it.
            val bytes = WavAudio.bytes(candidate.row.duration)
            NText(
                text = ct(C.SeparateWhole,
                    Formatter.formatShortFileSize(LocalContext.current, bytes),
                    TranscribeCredits.forSeconds(3600.0, true),
                    TranscribeCredits.forSeconds(3600.0)),
                size = 12, color = palette.ter,
                modifier = Modifier.padding(start = 20.dp, top = 0.dp,
                    end = 20.dp, bottom = 8.dp).testTag("capture-separate-whole"))
        }
        if (state.page == CapturePage.Retranscribe) {
            // When the audio behind a retranscription is missing, a hint and a shortcut that sends
            // "recordings" are shown, and the options below are still listed.
            if (candidate == null) {
                NText(text = ct(C.AudioMissing), size = 12, color = palette.ter,
                    modifier = Modifier.padding(horizontal = 20.dp))
                TextAction({ onAction("recordings") }) {
                    NText(text = ct(C.Recordings), size = 13, color = palette.primary)
                }
            }
            // The punctuation row has no onTap and always shows Automatic.
            CaptureRowOption(
                "format_quote",
                C.Punctuation,
                ct(C.Automatic),
                C.PunctuationPending,
            )
            // Flipping summary mutates the state in place and is never reported through onAction.
            CaptureRowOption(
                "summarize",
                C.AddSummary,
                ct(if (state.summary) C.Yes else C.No),
                onTap = { state.summary = !state.summary },
            )
            NText(
                text = ct(C.Versions),
                size = 12,
                color = palette.ter,
                modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 8.dp),
            )
        } else {
            // A null destination means the transcript goes into a new note.
            CaptureRowOption("save_alt", C.SaveIn,
                ct(if (state.destination == null) C.NewNote else C.ThisNote),
                onTap = { onAction("destination") },
            )
            // The versions note always appears on Retranscribe, but on other pages only for pro.
            if (pro) {
                NText(
                    text = ct(C.Versions),
                    size = 12,
                    color = palette.ter,
                    modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 8.dp),
                )
            }
        }
    }

    // This flag changes both the start rule and the price. Without it, a link is only checked for
    // its shape and priced at a flat rate.
    val linksOnPhone = linksOnPhone()
    // The prepared link step only counts when it belongs to the link entered here.
    val prepared = LinkAudio.step
        .takeIf { linksOnPhone && state.page == CapturePage.Link && it?.url == state.url.trim() }
    // A Ready step gives the length, and a Downloading step may already know it, so a price can
    // show during the download.
    val ready = prepared as? LinkAudio.Step.Ready
    val linkLength = ready?.durationMs
        ?: (prepared as? LinkAudio.Step.Downloading)?.durationMs
    val button = when {
        state.page == CapturePage.Retranscribe -> ct(C.Retranscribe)
        else -> ct(C.Transcribe)
    }
    // Busy always blocks starting. A file page needs a candidate. A link needs a plausible URL
    // when it is not fetched on the phone, or else a Ready step whose url equals the trimmed
    // input.
    val canStart = !busy && when {
        state.page != CapturePage.Link -> candidate != null
        !linksOnPhone -> LinkAudio.looksLikeLink(state.url)
        else -> ready != null
    }
    // Price shown on the button: the link rate, the prepared link's length, or the file's length.
    val cost = when {
        // The length is unknown here, so speakersFor gets 0L and only the rate is shown.
        state.page == CapturePage.Link && !linksOnPhone ->
            linkRate(speakersFor(state, 0L))
        // A missing or zero length gives the CostUnknown label rather than a price of zero.
        state.page == CapturePage.Link ->
            (linkLength?.takeIf { it > 0 }
                ?.let { costLabel(it, speakersFor(state, it)) }
                ?: ct(C.CostUnknown))
        // With no candidate on a file page, no price is shown.
        candidate == null -> null
        else -> costLabel(
            if (state.page != CapturePage.Retranscribe && !sizable)
                candidate.meta.optLong("remaining", candidate.row.duration)
            else candidate.row.duration,
            effectiveSpeakers ?: speakersFor(state, candidate.row.duration))
    }
    // The action key stays "transcribe" even when the label reads Retranscribe.
    CaptureCta(button, "transcribe", onAction, canStart, cost)
}

/**
 * Shows the speakers row; its text combines the resolved flag with state.speakers, and a tap sends
 * "speakers".
 */
@Composable
private fun TranscriptionSpeakersRow(
    effectiveSpeakers: Boolean?,
    state: CaptureViewState,
    candidate: CaptureItem?,
    onAction: (String) -> Unit,
) {
    // An explicit speaker setting wins over the one computed for the source.
    val speakers = effectiveSpeakers
        ?: speakersShown(state, speakersMillis(
            state, listOfNotNull(candidate)))
    CaptureRowOption(
        "groups", C.Speakers,
        speakersValue(speakers, state.speakers),
        onTap = { onAction("speakers") },
    )
}
