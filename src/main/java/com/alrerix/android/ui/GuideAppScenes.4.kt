/*
 * Renders a guided meeting practice in one of three stages, picked from the state of the Practice
 * it is given: a start screen, a recording screen, and a finished summary. Practice decides the
 * stage, and the buttons and chips call back into it, so the screen moves forward only as the user
 * passes each step. During recording, transcript lines appear one by one over time. Translation
 * chips are shown while the caller-owned translateOpen flag is set.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.Chip48
import com.alrerix.android.overlay.languageLabel

// Meeting practice: start, recording with a transcript reveal, and the finished summary.

@Composable
private fun BoxWithConstraintsScope.MeetingPracticeContent(
    practice: Practice,
    p: NotesPalette,
    lines: List<String>,
    speakerLabel: String,
    translateOpen: MutableState<Boolean>,
    translateValue: String,
    language: String,
    summary: List<String>,
) {
    // The stages are checked in order, and each early return makes sure only one stage renders.
    // The start screen wins whenever practice.on(0) is true, recording follows until
    // practice.done, and the finished stage is the fallback.
    if (practice.on(0)) {
        // Start the meeting.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            NText(stringResource(R.string.cui_meeting), fontSize = 16, fontWeight = FontWeight.SemiBold)
            InlineNotice(
                stringResource(R.string.cui_notice),
                "groups",
                body = stringResource(R.string.cui_notice_body),
                tone = NoticeTone.Info,
            )
            Box(Modifier.cue(on = true, shape = Radius.control)) {
                // The only action here is passing step 0; the test tag lets UI tests find and
                // press this button.
                PrimaryButton(
                    stringResource(R.string.cui_start), "mic",
                    onClick = { practice.pass(0) }, modifier = Modifier.fillMaxWidth().testTag("guide-meeting-start"), 48,
                )
            }
        }
        return
    }
    if (!practice.done) {
        // Recording — transcript reveal + translate + finish.
        Column(Modifier.fillMaxSize()) {
            // Recorder bar: mic, name and waveform.
            Row(
                Modifier.fillMaxWidth().background(p.raised).padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("mic", size = 20, color = p.err, filled = true)
                NText(stringResource(R.string.cui_meeting), fontSize = 14, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
                CaptureWaveform(active = true, 8)
            }
            // This is read before remember, so the first reveal count follows the reduced-motion
            // setting at the time this stage first composes.
            val reduced = LocalReducedMotion.current
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Reveal one line immediately (all of them with reduced motion), then the rest over time.
                val revealed = remember { mutableIntStateOf(if (reduced) lines.size else 1) }
                // Keyed on Unit, this runs once while the recording stage stays composed and adds
                // one line every 1200 ms. For example, with 4 lines the first shows at once and
                // all show after 3.6 s. When reduced motion starts the count at lines.size, the
                // loop never runs.
                LaunchedEffect(Unit) {
                    while (revealed.intValue < lines.size) {
                        kotlinx.coroutines.delay(1200)
                        revealed.intValue += 1
                    }
                }
                // take caps at the list size, so an empty lines list shows nothing even though the
                // count starts at 1.
                lines.take(revealed.intValue).forEach { line ->
                    Column {
                        NText(speakerLabel, fontSize = 12, color = p.primary, fontWeight = FontWeight.SemiBold)
                        NText(line, fontSize = 14)
                    }
                }
            }
            // translate
            Box(modifier = Modifier.cue(on = practice.on(1) && !translateOpen.value).testTag("guide-meeting-translate")) {
                // The row shows translateValue only once practice.at is past 1, and the ct(C.No)
                // text before that. A click opens the chips only while step 1 is current.
                CaptureRowOption(
                    "translate", C.Translation,
                    if (practice.at > 1) translateValue else ct(C.No),
                    onClick = { if (practice.on(1)) translateOpen.value = true },
                )
            }
            // The chips stay visible as long as translateOpen is true. Opening and closing them
            // depends only on that shared state.
            if (translateOpen.value) {
                FlowChipWrap(modifier = Modifier.padding(horizontal = 14.dp)) {
                    // The choices are the current language, then English or Spanish as its
                    // counterpart, then French. distinct drops repeats: "en" gives en, es, fr, and
                    // "fr" gives fr, en.
                    listOf(language, if (language == "en") "es" else "en", "fr").distinct().forEach { lang ->
                        Box(modifier = Modifier.cue(on = lang == language, shape = Radius.pill)) {
                            Chip48(languageLabel(lang)) {
                                // The chosen code and the current language are both passed along
                                // with the practice and the open flag, so the choice and its
                                // effect on the step are handled outside this screen.
                                selectLanguage(lang, language, practice, translateOpen)
                            }
                        }
                    }
                }
            }
            // finish
            Box(
                Modifier.padding(horizontal = 14.dp, vertical = 8.dp).cue(on = practice.on(2), shape = Radius.control),
            ) {
                // Finishing passes step 2; the cue is turned on only while that step is current.
                PrimaryButton(
                    stringResource(R.string.cui_finish), "stop",
                    onClick = { practice.pass(2) }, modifier = Modifier.fillMaxWidth().testTag("guide-meeting-finish"), 48,
                )
            }
        }
        return
    }
    // Finished — speaker labels + a summary.
    StageNote(stringResource(R.string.cui_finished)) {
        // Each summary entry is shown with lines at the same index, so lines must have at least as
        // many entries as summary.
        summary.forEachIndexed { i, s ->
            Column {
                NText(speakerLabel, fontSize = 12, color = p.primary, fontWeight = FontWeight.SemiBold)
                NText(s, fontSize = 14)
                // The matching transcript line sits under each summary point in smaller text.
                NText(lines[i], fontSize = 12, color = p.ter)
            }
        }
        // A tinted, clipped box after the per-line entries holds the overall summary heading and
        // text.
        Column(
            Modifier.fillMaxWidth().clip(Radius.control).background(p.tint).padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            NText(stringResource(R.string.cui_summary), fontSize = 13, color = p.primary, fontWeight = FontWeight.SemiBold)
            NText(stringResource(R.string.guide_meet_summary), fontSize = 14)
        }
    }
}
