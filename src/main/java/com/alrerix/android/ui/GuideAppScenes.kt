/*
 * Builds the guide's practice scene for transcribing a file. FilesPractice assembles three step
 * strings, hands their count, the done flag and the callback to rememberPractice, and passes the
 * resulting practice object to PracticeLayout. Inside that layout, practice.box holds a mock
 * upload panel, and each of the panel's three pieces is wrapped in a CuedBox keyed by its step's
 * position in the list. StageRow and StageNote are small private building blocks for guide stages:
 * a highlightable, optionally tagged entity row, and a scrolling column with a title.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.ui.AssistantLabel as A
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.draw.clip
import com.alrerix.android.capture.TranscribeCredits
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import com.alrerix.android.overlay.languageLabel
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import com.alrerix.android.overlay.Chip48
import com.alrerix.android.overlay.PanelButton
import kotlinx.coroutines.delay
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.mutableStateMapOf
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Link
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.zIndex
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density

// A single entity row on a guide stage; highlighted while `cue` is set and tagged for tests when `tag` is given.
@Composable
private fun StageRow(
    icon: String,
    title: String,
    sub: String? = null,
    cue: Boolean = false,
    tag: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val palette = LocalNotesPalette.current
    // The testTag modifier is chained only when tag is non-null, so untagged rows carry no test
    // tag, while cue(cue) is applied whatever the flag's value.
    Box(Modifier.fillMaxWidth().cue(cue).then(if (tag != null) Modifier.testTag(tag) else Modifier)) {
        // When sub is null the subtitle slot itself is null, so EntityRow receives no subtitle
        // composable at all rather than an empty text.
        EntityRow(
            title,
            lead = { Symbol(icon, 20, palette.sec, false) },
            support = sub?.let { { NText(it, 12, palette.ter, null, null, 1, 0f, 0f, null, null, false, false, false) } },
            onClick = onClick,
        )
    }
}

@Composable
private fun StageNote(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The scroll modifier comes before padding, so the padding sits inside the scrolled content
    // and moves with it, and content taller than the stage scrolls instead of being clipped.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        NText(title, 16, weight = FontWeight.SemiBold)
        content()
    }
}

@Composable
fun FilesPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val palette = LocalNotesPalette.current
    val file = stringResource(R.string.guide_files_audio)
    // Position in this list is the index each stage below passes, so reordering entries without
    // changing those indices would tie a step to the wrong stage. The first step embeds the same
    // audio file name that is shown in the folder.
    val steps = listOf(
        stringResource(R.string.guide_files_step_pick, file),
        stringResource(R.string.guide_transcribe_step_cost),
        stringResource(R.string.guide_files_step_pdf),
    )
    // The step count comes from the list itself, so the three entries line up with the stages 0, 1
    // and 2 below.
    val practice = rememberPractice(GuideScene.Files, steps.size, done, practiced)
    PracticeLayout(
        title = stringResource(R.string.guide_files_title),
        body = stringResource(R.string.guide_files_body),
        steps = steps,
        practice = practice,
        done = stringResource(R.string.guide_files_done),
        where = stringResource(R.string.guide_files_where),
    ) {
        FilesPractice(practice, file, palette, this)
    }
}

/*
 * Renders one guided practice that walks the user through transcribing a file, with practice.at
 * choosing the stage shown. The first stage lists sample files, the second shows transcription
 * options and a transcribe button, and the last shows the resulting transcript followed by a
 * scanned-PDF prompt. Each stage's only actionable control calls practice.pass with that stage's
 * own index. The audio file name s is carried across the first two stages. The last stage then
 * switches its lower half on practice.done.
 */
// Builds the files practice screen, choosing between its three stages.
@Composable
private fun FilesPractice(practice: Practice, s: String, p: NotesPalette, frame: BoxWithConstraintsScope) {
    // Only 0 and 1 are matched explicitly, so any other value, including negatives or anything
    // above 2, renders the final transcript note.
    when (practice.at) {
        0 -> {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                StageBar(
                    icon = "folder",
                    title = stringResource(R.string.guide_files_folder),
                )
                // This is the only row with key, a test tag and a click handler. The rows below
                // have no onClick, so tapping them does nothing in this stage.
                StageRow(
                    icon = "audio_file",
                    title = s,
                    sub = stringResource(R.string.guide_files_audio_meta),
                    cue = true,
                    tag = "guide-file-audio",
                    onClick = { practice.pass(0) },
                )
                StageRow(
                    icon = "video_file",
                    title = stringResource(R.string.guide_files_video),
                    sub = stringResource(R.string.guide_files_video_meta),
                )
                StageRow(
                    icon = "picture_as_pdf",
                    title = stringResource(R.string.guide_files_pdf),
                )
                StageRow(
                    icon = "image",
                    title = stringResource(R.string.guide_files_image),
                )
            }
        }
        1 -> {
            Column(Modifier.fillMaxSize()) {
                // The weight(1f) column takes the height left over and scrolls on its own, so the
                // transcribe button below stays pinned at the bottom however long the options get.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
                    NText(ct(C.File),
                        size = 15,
                        weight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                    Row(
                        Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                            .fillMaxWidth()
                            .clip(Radius.control)
                            .background(p.raised)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Symbol("audio_file", 26, p.primary)
                        Column(Modifier.weight(1f)) {
                            NText(s, 14, weight = FontWeight.Medium, lines = 1)
                            NText(stringResource(R.string.guide_files_audio_meta), 12, tone = p.ter)
                        }
                    }
                    // These options are fixed display values with no state or handlers, so the
                    // practice cannot change them.
                    CaptureRowOption(icon = "language", label = C.Language, value = ct(C.Detect))
                    CaptureRowOption(icon = "groups", label = C.Speakers, value = ct(C.No))
                    CaptureRowOption(icon = "save_alt", label = C.SaveIn, value = ct(C.NewNote))
                }
                // The test tag lets UI tests find and tap the transcribe button, matching the
                // guide-file-audio tag on the first stage.
                Box(Modifier.cue(true, Radius.control).testTag("guide-files-transcribe")) {
                    // The credits meta is computed from a fixed 760,000 ms, which is 12 min 40 s,
                    // passed to TranscribeCredits.forMillis and formatted by creditsLabel.
                    CaptureCta(label = ct(C.Transcribe),
                        command = "transcribe",
                        action = { practice.pass(1) },
                        cost = creditsLabel(TranscribeCredits.forMillis(760_000L)),
                    )
                }
            }
        }
        else ->
            StageNote(stringResource(R.string.guide_story_interview)) {
                NText(stringResource(R.string.guide_files_intro),
                    size = 14,
                    tone = p.sec,
                )
                // The transcript always shows in this stage, whether or not the practice is done.
                Typed(stringResource(R.string.guide_files_transcript))
                // Until practice.done is true, the notice is shown, and its action calls pass(2).
                // Afterwards the OCR heading and text take its place, so the notice cannot be
                // triggered again.
                if (practice.done) {
                    NText(stringResource(R.string.guide_files_ocr_heading),
                        size = 15,
                        weight = FontWeight.SemiBold,
                    )
                    Typed(stringResource(R.string.guide_files_ocr))
                } else {
                    Box(Modifier.cue(true, Radius.control)) {
                        // Both message and action give Spanish and English text through et, and
                        // the 3 is passed as the value for the {0} placeholder in both action
                        // variants.
                        InlineNotice(message = et("Este PDF es una imagen", "This PDF is an image"),
                            detail = stringResource(R.string.guide_files_pdf),
                            icon = "document_scanner",
                            tone = NoticeTone.Info,
                            action = et("Reconocer {0} páginas", "Recognize {0} pages", 3),
                            onAction = { practice.pass(2) },
                        )
                    }
                }
            }
    }
}

/*
 * Builds the meeting practice scene. MeetingPractice resolves every string up front, builds
 * practice state for the three listed steps and hands both to PracticeLayout, whose stage is
 * MeetingPracticeContent: the other side's lines are the transcript and the talking points its
 * summary. A local `translateOpen` flag holds whether the translation chips are open.
 */
@Composable
fun MeetingPractice(
    done: Boolean,
    practiced: (GuideScene) -> Unit,
) {
    val palette = LocalNotesPalette.current
    // Only the first configured locale's language counts; it feeds both the language label and the
    // done message.
    val language = LocalConfiguration.current.locales[0].language
    val label = languageLabel(language)
    val steps = listOf(
        stringResource(R.string.guide_meet_step_start),
        stringResource(R.string.guide_meet_step_translate, label),
        stringResource(R.string.guide_meet_step_stop),
    )
    // The step count comes from the list size, so adding or removing a step string changes what
    // the practice state tracks.
    val practice = rememberPractice(GuideScene.Meeting, steps.size, done, practiced)
    // Plain `remember` keeps the chips open only while this composable stays in composition; they
    // start closed.
    val translateOpen = remember { mutableStateOf(false) }
    val them = stringResource(R.string.guide_meet_them)
    // `map` is inline, so calling stringResource inside its lambda stays within composition.
    val points = listOf(
        R.string.guide_meet_pt1,
        R.string.guide_meet_pt2,
        R.string.guide_meet_pt3,
    ).map { stringResource(it) }
    val theirLines = listOf(
        R.string.guide_meet_their1,
        R.string.guide_meet_their2,
        R.string.guide_meet_their3,
    ).map { stringResource(it) }

    PracticeLayout(
        stringResource(R.string.guide_meet_title),
        stringResource(R.string.guide_meet_body),
        steps,
        practice,
        stringResource(R.string.guide_meet_done, inSentence(language)),
        stringResource(R.string.guide_meet_where),
    ) {
        MeetingPracticeContent(practice, palette, theirLines, them, translateOpen, label, language, points)
    }
}

/*
 * Renders a guided meeting practice in one of three stages, picked from the state of the Practice
 * it is given: a start screen, a recording screen, and a finished summary. Practice decides the
 * stage, and the buttons and chips call back into it, so the screen moves forward only as the user
 * passes each step. During recording, transcript lines appear one by one over time. Translation
 * chips are shown while the caller-owned translateOpen flag is set.
 */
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
                CaptureWaveform(live = true, 8)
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

/**
 * A translation chip was picked: the user's own language closes the chips and passes step 1;
 * any other choice leaves the step open.
 */
private fun selectLanguage(lang: String, language: String, practice: Practice, translateOpen: MutableState<Boolean>) {
    if (lang == language && practice.on(1)) {
        translateOpen.value = false
        practice.pass(1)
    }
}

/*
 * Builds a practice scene in which the learner pauses a note and then accepts a suggestion shown
 * beneath it. A two-step tracker from rememberPractice drives the flow. The pause toggle flips
 * local state, a launched effect passes step 0 after a delay, and the chip row shown for step 1
 * either passes that step or restarts from step 0. One local flag feeds both the note card and the
 * meeting controls, so both always show the same paused state.
 */
@Composable
/** Practice scene: pause, then accept the suggestion that appears. */
fun ContinuePractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val palette = LocalNotesPalette.current
    val steps = listOf(
        stringResource(R.string.guide_idea_step_pause),
        stringResource(R.string.guide_idea_step_accept)
    )
    // The step count comes from steps.size, which is 2, and done and practiced are handed straight
    // to the tracker.
    val practice = rememberPractice(GuideScene.Continue, steps.size, done, practiced)
    // Set by tapping the note's end, and read by the stage note to show the orb; the state object
    // itself is handed to continuePracticeStageNote.
    val acceptedState = remember { mutableStateOf(false) }
    var accepted by acceptedState

    // The suggestion appears a moment after the pause.
    LaunchedEffect(accepted) {
        if (accepted) {
            // Because the effect is keyed on the flag, every change cancels and restarts it, so
            // unpausing within 1.2 s drops the pending pass of step 0.
            delay(1_200)
            practice.pass(0)
            // Resetting the flag unpauses the controls and restarts the effect once more, which
            // then does nothing because the flag is false.
            accepted = false
        }
    }
    val base = stringResource(R.string.guide_idea_text)
    val ghost = stringResource(R.string.guide_idea_ghost)
    PracticeLayout(
        title = stringResource(R.string.guide_idea_title),
        body = stringResource(R.string.guide_idea_body),
        steps = steps,
        practice = practice,
        done = stringResource(R.string.guide_idea_done) + " " +
            stringResource(R.string.guide_idea_more),
        where = stringResource(R.string.guide_idea_where)
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            StageNote(stringResource(R.string.guide_story_plan)) {
                continuePracticeStageNote(practice, acceptedState, palette, base, ghost)
            }
        }
        // The suggestion row is composed only while practice.on(1) holds, and it sits across the
        // bottom of the content area.
        if (practice.on(1)) {
            FlowChipWrap(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(palette.raised)
                    .padding(8.dp)
                    .testTag("guide-suggestion")
            ) {
                // Only the accept button is wrapped in cue with Radius.control, which marks it as
                // the action to take.
                Box(Modifier.cue(true, Radius.control), Alignment.TopStart) {
                    PanelButton(
                        stringResource(R.string.guide_idea_accept),
                        primary = true,
                        icon = "check",
                        onClick = { practice.pass(1) }
                    )
                }
                // Discard and the other option both call restart(0), sending the learner back to
                // the pause step.
                PanelButton(stringResource(R.string.guide_idea_discard), onClick = {
                    practice.restart(0)
                })
                PanelButton(stringResource(R.string.guide_idea_other), onClick = {
                    practice.restart(0)
                })
            }
        }
    }
}

/*
 * Renders guide scene pieces: a practice note that can be tapped to reveal an orb, and a helper
 * that keeps a scroll view pinned to its end. The note reads stage state from Practice and writes
 * only to the shared noteRevealed flag.
 */
@Composable
private fun ColumnScope.continuePracticeStageNote(
    practice: Practice,
    noteRevealed: MutableState<Boolean>,
    palette: NotesPalette,
    typed: String,
    full: String,
) {
    var started = practice.on(0)
    var revealed = noteRevealed.value
    // The cue is shown only while stage 0 is active and the note is still hidden. The tap handler
    // rechecks practice.on(0) at click time, so taps outside that stage do nothing.
    Box(Modifier.fillMaxWidth().cue(started && !revealed)
        .clickable(onClick = remember(practice) { { if (practice.on(0)) noteRevealed.value = true } })
        .padding(4.dp).testTag("guide-note-end"), contentAlignment = Alignment.TopStart) {
        Text(buildAnnotatedString {
            append(typed); append(" ")
            // The full line appears once the practice has advanced; it stays in the tertiary color until done.
            if (practice.at >= 1) withStyle(SpanStyle(if (practice.done) palette.text else palette.ter)) { append(full) }
        }, color = palette.text, fontSize = 14.sp, fontFamily = skinSans, lineHeight = 22.sp)
    }
    // Reading noteRevealed here, rather than the earlier snapshot, makes the orb appear on the
    // same recomposition the tap triggers.
    if (noteRevealed.value) {
        // Orb shown below the note once it has been revealed.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Orb(18, playing = true)
        }
    }
}

@Composable
private fun FollowEnd(scroll: ScrollState, on: Boolean) {
    // With reduced motion on, the view jumps to the end instead of animating.
    val reduce = LocalReducedMotion.current
    // The effect restarts whenever the max scroll value changes (i.e. content grew).
    val end = scroll.maxValue
    // The range skips 0, where the content fits and there is nothing to scroll. It also skips
    // Int.MAX_VALUE, which ScrollState reports before its first layout.
    LaunchedEffect(on, end) { if (on && scroll.maxValue in 1..<Int.MAX_VALUE) { if (reduce) scroll.scrollTo(scroll.maxValue) else scroll.animateScrollTo(scroll.maxValue) } }
}

/*
 * Renders two guide scene pieces: a stage of approval cards built from (action, title) pairs, and
 * a pill-shaped ask button. StageApprovals wraps the pairs in a JSON envelope held by an
 * AssistantState and hands it to ApprovalSurface. It records each card's answer in a map keyed by
 * call id, and once every call is answered it either passes the step through practice or calls
 * onDismiss. AskPill is stateless; the caller's active flag drives its cue.
 */
/** Approval cards for the given calls. The step passes once every card is approved; any rejection refuses it. */
@Composable
private fun StageApprovals(
    calls: List<Pair<String, String>>,
    index: Int,
    practice: Practice,
    onDismiss: () -> Unit
) {
    // Rebuilt only when the action list changes.
    val state = remember(calls) {
        // Each pair becomes a call with id c0, c1, and so on, with its action and title serialized
        // as a JSON string under function.arguments. For two pairs the ids are c0 and c1.
        val items = calls.mapIndexed { i, (action, title) ->
            JSONObject().put("id", "c$i").put(
                "function",
                JSONObject().put(
                    "arguments",
                    JSONObject().put("action", action).put("title", title).toString()
                )
            )
        }
        AssistantState().also { it.envelope = JSONObject().put("calls", JSONArray(items)) }
    }
    // Answer per call id: true means approved.
    val answers = remember(calls) { mutableStateMapOf<String, Boolean>() }
    Box(
        modifier = Modifier
            .cue(practice.on(index), Radius.card)
            .testTag("guide-approvals"),
        contentAlignment = Alignment.TopStart
    ) {
        ApprovalSurface(state) { action, id ->
            when (action) {
                A.Yes, A.No -> {
                    answers[id] = action == A.Yes
                    // Prune by id only: indices shift as cards disappear.
                    val stored = state.envelope.getJSONArray("calls")
                    val kept = (0 until stored.length())
                        .map { stored.getJSONObject(it) }
                        .filter { it.getString("id") != id }
                    state.envelope = JSONObject().put("calls", JSONArray(kept))
                    // Completion is judged by answer count, not by the envelope emptying. With
                    // three calls, two approvals and one rejection fill the map and lead to
                    // onDismiss. Answering the same id again overwrites its entry rather than
                    // adding one.
                    if (answers.size == calls.size) {
                        if (answers.values.all { it }) practice.pass(index) else onDismiss()
                    }
                }
                // The bulk actions settle the step at once and leave answers untouched.
                A.AcceptAll -> practice.pass(index)
                A.RejectAll -> onDismiss()
                else -> Unit
            }
        }
    }
}

@Composable
private fun AskPill(active: Boolean, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    // The outer 12dp padding comes before clickable, so taps register only inside the bordered
    // pill.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .cue(active, Radius.pill)
            .clip(Radius.pill)
            .background(p.raised)
            .border(1.dp, p.edge, Radius.pill)
            .clickable(onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp)
            .testTag("guide-ask"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Symbol("auto_awesome", 20, p.ai)
        NText(
            et("Pregúntale a tu IA", "Ask your AI"),
            14, p.sec
        )
    }
}

/*
 * Draws the guide's assistant practice scene. AssistantPractice resolves its texts, builds three
 * step labels and passes them, with state from rememberPractice, to PracticeLayout, whose content
 * slot is filled by GuideAppScreen. AskChip draws one suggested question as a full-width
 * tappable row.
 */
/**
 * A tappable chip showing a suggested question for the assistant.
 */
@Composable
private fun AskChip(text: String, cue: Boolean, onClick: () -> Unit) {
    val palette = LocalNotesPalette.current
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // Radius.control shape. heightIn keeps the tap target at least 48dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .cue(cue, Radius.control)
            .clip(Radius.control)
            .background(palette.tint)
            .clickable(onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("guide-ask-chip"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("auto_awesome", size = 18, color = palette.ai)
        // Weight 1f gives the text all the width left after the icon and the 8dp gap, so a long
        // question wraps instead of pushing the icon aside.
        NText(text, size = 14, color = palette.primary, modifier = Modifier.weight(1f))
    }
}

/**
 * Practice scene for the assistant: open it, ask the suggested question and accept all of its
 * changes.
 */
@Composable
fun AssistantPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val palette = LocalNotesPalette.current
    val prompt = stringResource(R.string.guide_ai_prompt)
    val folder = stringResource(R.string.guide_story_folder)
    // The same prompt fills the second step and goes to the content, so the step text and the
    // shown question agree.
    val steps = listOf(
        stringResource(R.string.guide_ai_step_open),
        stringResource(R.string.guide_ai_step_ask, prompt),
        stringResource(R.string.guide_accept_all_step),
    )
    // The step count comes from steps.size, so adding a label here changes how many steps are
    // tracked.
    val practice = rememberPractice(GuideScene.Assistant, steps.size, done, practiced)
    // The rejection flag starts unset, and remember keeps it across recompositions. This state
    // object is shared with the content, which sets it on a rejection and clears it on a new ask.
    val sheetOpen = remember { mutableStateOf(false) }

    // Sample notes shown in the practice scene.
    val notePaper = listOf(
        R.string.guide_story_plan,
        R.string.guide_story_budget,
        R.string.guide_story_interview,
    ).map { stringResource(it) }

    PracticeLayout(
        title = stringResource(R.string.guide_ai_title),
        body = stringResource(R.string.guide_ai_body),
        steps = steps,
        practice = practice,
        done = stringResource(R.string.guide_ai_done),
        where = stringResource(R.string.guide_ai_where),
    ) {
        GuideAppScreen(practice, notePaper, palette, prompt, folder, sheetOpen)
    }
}

/*
 * Renders one of three screens of a guided practice inside a constrained box, chosen by the state
 * of practice: a note list, an assistant chat, or the finished folder view. Clicks are routed back
 * into practice through practice.pass(0), assistantPracticePass and assistantPracticeRestart.
 * rejectedState is set by a rejection and cleared by a new ask, which lets a rejection note
 * appear above the ask chip. The branches are tested in order, so the practice.on(0) check wins
 * before practice.done is read.
 */
// Content of the assistant practice layout. It uses these members declared elsewhere in this file:
//   private fun StageRow(kind: String, text: String, detail: String? = null, flag: Boolean = false, extra: String? = null, onClick: (() -> Unit)? = null)
//   private fun FollowEnd(state: ScrollState, flag: Boolean)
//   private fun StageApprovals(items: List<Pair<String, String>>, count: Int, practice: Practice, onAction: () -> Unit)
//   private fun AskPill(flag: Boolean, onClick: () -> Unit)
//   private fun AskChip(text: String, flag: Boolean, onClick: () -> Unit)
//   private fun assistantPracticePass(practice: Practice, state: MutableState<Boolean>)
//   private fun assistantPracticeRestart(practice: Practice, state: MutableState<Boolean>)
@Composable
internal fun BoxWithConstraintsScope.GuideAppScreen(
    practice: Practice,
    notes: List<String>,
    palette: NotesPalette,
    request: String,
    folderName: String,
    rejectedState: MutableState<Boolean>,
) {
    if (practice.on(0)) {
        // Step 0: the plain note list with the button that opens the assistant.
        Column(Modifier.fillMaxSize()) {
            StageBar("description", et("Notas", "Notes"))
            // weight(1f) gives the scrolling list whatever height is left, which keeps AskPill
            // pinned below it however many notes there are.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                for (note in notes) {
                    StageRow("description", note)
                }
            }
            AskPill(true) { practice.pass(0) }
        }
    } else if (!practice.done) {
        // Assistant chat: the request, then the proposed actions awaiting approval.
        Column(Modifier.fillMaxSize()) {
            StageBar("auto_awesome", stringResource(R.string.library_ai))
            // The same scroll state drives both FollowEnd and the verticalScroll modifier below;
            // separate states would leave FollowEnd acting on a list nobody scrolls.
            val scroll = rememberScrollState()
            FollowEnd(scroll, practice.on(2))
            Column(
                Modifier.weight(1f).verticalScroll(scroll).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (practice.on(1)) {
                    // The rejection text appears only when isAiRejected returns true for the
                    // shared state, and it is placed above the chip that retries the request.
                    if (rejectedState.value) {
                        NText(stringResource(R.string.guide_ai_rejected), 13, palette.ter)
                    }
                    AskChip(request, true) { assistantPracticePass(practice, rejectedState) }
                } else {
                    ChatLine(request, true)
                    NText(stringResource(R.string.guide_ai_reply), 14)
                    // notes must hold at least one entry here, since notes[0] is read; the count 2
                    // matches the two proposed actions in the list.
                    StageApprovals(
                        listOf("create_folder" to folderName, "move_note" to notes[0]),
                        2,
                        practice,
                    ) { assistantPracticeRestart(practice, rejectedState) }
                }
            }
        }
    } else {
        // Done: the new folder with the notes moved into it.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            StageBar("folder", et("Notas", "Notes"))
            // The detail line joins every note with a middle dot, so notes A and B give "A · B".
            StageRow("folder", folderName, notes.joinToString(" \u00b7 "))
            for (note in notes) {
                // The start padding of 24dp indents each note under the folder row.
                Box(Modifier.padding(start = 24.dp)) {
                    StageRow("description", note)
                }
            }
        }
    }
}

/*
 * Builds the guide's tasks practice scene. It resolves the localized prompt, three task titles,
 * three due labels and a note name, then formats them into four step strings. Those steps go to
 * PracticeLayout along with a practice object from rememberPractice. The layout's content shows
 * TasksPracticeStage, driven by a remembered flag that starts false.
 */
/**
 * Clears the flag, then passes practice step 1.
 */
private fun assistantPracticePass(practice: Practice, state: MutableState<Boolean>) {
  state.value = false
  practice.pass(1)
}

/**
 * Sets the flag, then restarts practice from step 1.
 */
private fun assistantPracticeRestart(practice: Practice, state: MutableState<Boolean>) {
  state.value = true
  practice.restart(1)
}

@Composable
internal fun TasksPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
  val palette = LocalNotesPalette.current
  val prompt = stringResource(R.string.guide_task_prompt)
  val tasks = listOf(R.string.guide_task_one, R.string.guide_task_two, R.string.guide_task_three)
    .map { stringResource(it) }
  val due = listOf(R.string.guide_task_due1, R.string.guide_task_due2, R.string.guide_task_due3)
    .map { stringResource(it) }
  val note = stringResource(R.string.guide_story_plan)
  // The third step reads tasks[0], so the tasks list must stay non-empty.
  val steps = listOf(
    stringResource(R.string.guide_task_step_ask, prompt),
    stringResource(R.string.guide_accept_all_step),
    stringResource(R.string.guide_task_step_open, tasks[0]),
    stringResource(R.string.guide_task_step_link, note),
  )
  // The practice is sized from steps.size, so adding or removing a step changes its length.
  val practice = rememberPractice(GuideScene.Tasks, steps.size, done, practiced)
  val accepted = remember { mutableStateOf(false) }
  PracticeLayout(
    stringResource(R.string.guide_task_title),
    stringResource(R.string.guide_task_body),
    steps,
    practice,
    stringResource(R.string.guide_task_done),
    stringResource(R.string.guide_task_where),
  ) {
    // The flag's state object goes to the stage, which sets it on ask and clears it on approval.
    TasksPracticeStage(practice, tasks, palette, prompt, accepted, due, note)
  }
}

/*
 * Renders one Compose screen for each step of a guided tasks practice, chosen by practice.at. Each
 * screen moves on only when a user action calls practice.pass with that screen's own stage number.
 * The asked flag lives in caller-owned MutableState, so it keeps its value across recompositions
 * and stages: stage 0 sets it and stage 1 clears it. Callers must supply at least one task and at
 * least as many details as tasks.
 */
// Content of the tasks practice layout, one screen per practice stage.
@Composable
private fun BoxWithConstraintsScope.TasksPracticeStage(
    practice: Practice,
    tasks: List<String>,
    palette: NotesPalette,
    stageUtterance: String,
    askedState: MutableState<Boolean>,
    details: List<String>,
    stageAdd: String,
) {
    // Delegated property, so every write to asked goes straight into the caller's askedState.
    var asked by askedState
    // Any value above 2 falls to the last branch, so the final screen stays on show after stage 3
    // is passed.
    when (practice.at) {
        0 -> Column(Modifier.fillMaxSize()) {
            // Weight 1 gives the note all the height left above the bottom ask panel.
            Box(Modifier.weight(1f)) {
                StageNote(
                    stringResource(R.string.guide_story_call),
                    GuideAppScenesLambdas.stageNoteLines,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth().background(palette.raised)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Once asked, the chip starts the stage; before that only the ask button shows.
                if (asked) AskChip(stageUtterance, true) { practice.pass(0) } else Box(
                    Modifier.cue(true, Radius.pill),
                    contentAlignment = Alignment.TopStart,
                ) {
                    PrimaryButton(
                        et("Pregunta", "Ask"), "auto_awesome", { asked = true },
                        Modifier.testTag("guide-note-ask"), 48, true,
                    )
                }
            }
        }
        // Unlike stage 2, this stage hands its scroll state to FollowEnd.
        1 -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState().also { FollowEnd(it, true) })
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ChatLine(stageUtterance, true)
            NText(stringResource(R.string.guide_task_reply), 14)
            // Each task is paired with the create_task action. When a rejection fires the
            // callback, asked is cleared and the practice restarts at stage 0, so the return to
            // stage 0 shows the ask button again instead of the chip.
            StageApprovals(tasks.map { "create_task" to it }, 1, practice) {
                asked = false
                practice.restart(0)
            }
        }
        2 -> {
            Column(
                Modifier.fillMaxSize().verticalScroll(
                    rememberScrollState(),
                ),
            ) {
                StageBar(
                    "checklist",
                    stringResource(R.string.guide_story_folder), et("Tareas", "Tasks"),
                )
                // details[i] is read by index, so a details list shorter than tasks throws here.
                // Only row 0 gets the true flag, and only a tap on it passes stage 2; taps on
                // other rows do nothing.
                tasks.forEachIndexed { i, t ->
                    StageRow(
                        "radio_button_unchecked",
                        t,
                        details[i],
                        i == 0,
                        "guide-task-$i",
                    ) { if (i == 0) practice.pass(2) }
                }
            }
        }
        else -> {
            // tasks[0] makes an empty task list throw on this final screen.
            StageNote(
                tasks[0],
            ) {
                NText(
                    et("Vínculos", "Links"),
                    13,
                    palette.ter,
                    FontWeight.SemiBold,
                )
                // Until practice.done is set, the link button is shown; after that, a row for
                // stageAdd with the folder label replaces it.
                if (!practice.done) Box(
                    Modifier.cue(true, Radius.pill),
                    contentAlignment = Alignment.TopStart
                ) {
                    PrimaryButton(
                        et(
                            "Vincular",
                            "Link"
                        ), "link", { practice.pass(3) }, Modifier.testTag("guide-task-link"), 48, true
                    )
                } else StageRow("description", stageAdd, stringResource(R.string.guide_story_folder))
                // The journal heading and its log text show whether or not the link step is done.
                NText(
                    et("Bitácora", "Journal"),
                    13,
                    palette.ter,
                    FontWeight.SemiBold,
                )
                NText(
                    stringResource(R.string.guide_task_log),
                    14
                )
            }
        }
    }
}

/*
 * Draws the practice panel of the guide scene that teaches linking one note to another, one layout
 * per practice step. The panel reads only `practice.at`, and each highlighted control calls
 * `practice.pass` with the step it belongs to. So step 0 opens the picker, step 1 picks the
 * target, step 2 follows the new link, and any later value shows the linked note. The only state
 * of its own is the picker's tab index. `linkLabel` serves as the picked row, the inline link and
 * the title of the opened note.
 */
// Practice panel of the links scene; its content follows the practice's current step.
@Composable
private fun BoxWithConstraintsScope.LinksPracticeBody(practice: Practice, linkLabel: String, palette: NotesPalette) {
    // Steps 0 and 2 share the note layout and differ only in the toolbar and the inline link. Step
    // 1 is the picker, and every other value falls through to the opened note.
    when (practice.at) {
        0, 2 -> Column(Modifier.fillMaxSize()) {
            // Giving the note weight 1 makes it take the leftover height, which keeps the step 0
            // toolbar pinned to the bottom of the column.
            Box(Modifier.weight(1f)) {
                StageNote(stringResource(R.string.guide_story_plan)) {
                    NText(stringResource(R.string.guide_link_plan_line), size = 14)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With `fill = false` this text may shrink but never claims spare width.
                        // So at step 2 the link sits right after it, and a long sentence cannot
                        // push the one-line label out of the row.
                        NText(stringResource(R.string.guide_link_line_start), size = 14, modifier = Modifier.weight(1f, false))
                        // The link shows only after step 1 has passed, and tapping it passes step
                        // 2. `remember(practice)` rebuilds the lambda if a different practice
                        // object arrives.
                        if (practice.at == 2) {
                            NText(
                                linkLabel,
                                size = 14,
                                color = palette.primary,
                                weight = FontWeight.Medium,
                                modifier = Modifier
                                    .cue(on = true, shape = Radius.control)
                                    .clickable(onClick = remember(practice) { { practice.pass(2) } })
                                    .padding(horizontal = 4.dp, vertical = 2.dp)
                                    .testTag("guide-link"),
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
            // The toolbar exists only at step 0, so at step 2 the note fills the whole column.
            if (practice.at == 0) Row(
                modifier = Modifier.fillMaxWidth().background(palette.raised).padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("format_bold", size = 20, color = palette.sec)
                Symbol("format_list_bulleted", size = 20, color = palette.sec)
                Spacer(Modifier.weight(1f))
                // Clipping before `clickable` keeps the press feedback inside the pill.
                // `heightIn(min = 48.dp)` keeps a 48 dp touch height even though the icon is only
                // 20.
                Row(
                    modifier = Modifier
                        .cue(on = true, shape = Radius.pill)
                        .clip(Radius.pill)
                        .clickable(onClick = remember(practice) { { practice.pass(0) } })
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 12.dp)
                        .testTag("guide-link-note"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Symbol("data_array", size = 20, color = palette.primary)
                    NText(et("Enlazar nota", "Link a note"), size = 14, color = palette.primary)
                }
            }
        }
        1 -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // This state is remembered inside the step 1 branch, so it is forgotten once the step
            // moves on. Re-entering step 1 starts again at index 0.
            var tab by remember { mutableIntStateOf(0) }
            Box(Modifier.padding(top = 8.dp)) {
                PillTabs(
                    listOf(et("Todo", "All"), et("Notas", "Notes"), et("Tareas", "Tasks"), et("Tarjetas", "Cards"), "Vault"),
                    index = tab,
                    height = 48,
                    onSelect = remember { { index: Int -> tab = index } },
                )
            }
            // Index 0 shows every row and 1 shows the three notes, while 2 shows only the task and
            // 3 only the card. Index 4 shows nothing. Only the `guide-link-pick` row advances the
            // practice, so on indexes 2–4 step 1 cannot pass until the user switches back.
            if (tab <= 1) {
                StageRow(
                    "description",
                    linkLabel,
                    cue = true,
                    tag = "guide-link-pick",
                    onClick = remember(practice) { { practice.pass(1) } },
                )
                // These rows have no click handler, so tapping them leaves the step unchanged.
                StageRow("description", stringResource(R.string.guide_story_shopping))
                StageRow("description", stringResource(R.string.guide_story_interview))
            }
            if (tab == 0 || tab == 2) StageRow(
                "radio_button_unchecked",
                stringResource(R.string.guide_task_one),
            )
            if (tab == 0 || tab == 3) StageRow(
                "view_kanban",
                stringResource(R.string.guide_flow_card1),
            )
        }
        else -> StageNote(linkLabel) {
            // No control here calls `pass`, so once this branch shows, the panel stops advancing.
            NText(stringResource(R.string.guide_story_budget_body), size = 14)
            NText(stringResource(R.string.guide_link_budget_more), size = 14, color = palette.sec)
        }
    }
}

/*
 * Builds the flows practice scene of the guide. Three step texts come from string resources and go
 * to rememberPractice with the done flag and the callback. The returned practice state feeds both
 * the step list in PracticeLayout and the board stage, which picks its content from it.
 */
@Composable
fun FlowsPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val palette = LocalNotesPalette.current
    val card = stringResource(com.alrerix.android.R.string.guide_flow_card1)
    val stage = stringResource(com.alrerix.android.R.string.guide_flow_stage3)
    // The drag step text embeds the card and stage names, so the instructions use the same labels
    // shown on the first two nodes.
    val steps = listOf(
        stringResource(com.alrerix.android.R.string.guide_flow_step_drag, card, stage),
        stringResource(com.alrerix.android.R.string.guide_flow_step_open),
        stringResource(com.alrerix.android.R.string.guide_flow_step_note),
    )
    // steps.size, which is three, sets the step count, so the indices 0 to 2 used below must stay
    // within it.
    val practice = rememberPractice(GuideScene.Flows, steps.size, done, practiced)
    PracticeLayout(
        stringResource(com.alrerix.android.R.string.guide_flow_title),
        stringResource(com.alrerix.android.R.string.guide_flow_body),
        steps,
        practice,
        stringResource(com.alrerix.android.R.string.guide_flow_done),
        stringResource(com.alrerix.android.R.string.guide_flow_where),
    ) {
        // The card is dragged into the stage column, then opened, then its note.
        PracticeLayoutContent(practice, stage, card, palette)
    }
}

/** Practice scene for links: open the link picker in a note, pick a note, then follow the link. */
@Composable
fun LinksPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val palette = LocalNotesPalette.current
    // The note that gets linked; its name is both the picker row and the inline link.
    val linkLabel = stringResource(R.string.guide_story_budget)
    val steps = listOf(
        stringResource(R.string.guide_link_step_add),
        stringResource(R.string.guide_link_step_pick, linkLabel),
        stringResource(R.string.guide_link_step_open, linkLabel),
    )
    // Three steps, matching the stages 0, 1 and 2 that LinksPracticeBody passes.
    val practice = rememberPractice(GuideScene.Links, steps.size, done, practiced)
    PracticeLayout(
        stringResource(R.string.guide_link_title),
        stringResource(R.string.guide_link_body),
        steps,
        practice,
        stringResource(R.string.guide_link_done),
        stringResource(R.string.guide_link_where),
    ) {
        LinksPracticeBody(practice, linkLabel, palette)
    }
}

/**
 * Returns the state's current intValue unchanged.
 */
private fun linksPracticeStateValue(state: MutableIntState) =
    state.intValue

/*
 * Draws one scene of a guided practice and picks its content from practice.at. The function runs
 * inside a BoxWithConstraintsScope, so it can read the available width and hand it to the first
 * flow column. The Practice object is shared by every branch. Each branch reads its step from it,
 * and the step-2 row calls back into it through pass(2) when tapped.
 */
// Steps 0 and 1 show the two flow columns, step 2 the follow-up list with the
// linked-note row, and any later step the closing stage note.
@Composable
private fun BoxWithConstraintsScope.PracticeLayoutContent(
    practice: Practice,
    stageTitle: String,
    title: String,
    palette: NotesPalette,
) {
    // The width is read once from the constraints scope, and only the first column's content
    // receives it.
    val w = maxWidth
    when (practice.at) {
        0, 1 -> Column(Modifier.fillMaxSize()) {
            StageBar("view_kanban", stringResource(R.string.guide_flow_flow))
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both columns get the same flag, so they agree on whether the link is shown. At
                // step 0 it is false; at step 1 it is true.
                val showLink = practice.at >= 1
                // zIndex(1f) draws this column above the second one, which would otherwise be
                // drawn on top because it is the later child in the Row.
                FlowColumn(
                    stringResource(R.string.guide_flow_stage2),
                    Modifier
                        .weight(1f)
                        .zIndex(1f),
                ) { flowsPracticeStepOne(showLink, title, w, stageTitle, practice) }
                // Both columns have equal weight, so they split the width left after the 8dp
                // spacing evenly.
                FlowColumn(stageTitle, Modifier.weight(1f)) {
                    flowsPracticeStepTwo(showLink, title, practice)
                }
            }
        }

        // The column scrolls when the list is taller than the box. rememberScrollState keeps the
        // offset across recompositions.
        2 -> Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            NText(title, 16, fontWeight = FontWeight.SemiBold)
            NText(stringResource(R.string.guide_flow_meta1), 13, palette.ter)
            NText(
                et("Seguimiento", "Follow-up"),
                13,
                palette.ter,
                FontWeight.SemiBold,
                Modifier.padding(top = 4.dp),
            )
            StageRow(
                "event",
                et("Reunión", "Meeting"),
                stringResource(R.string.guide_flow_note),
            )
            // Clipping before clickable keeps the touch ripple inside the rounded shape. The 48dp
            // minimum height keeps the tap target usable. The test tag lets UI tests find this
            // row.
            Row(
                Modifier.cue(true, Radius.control)
                    .clip(Radius.control)
                    .clickable {
                        // The row passes its own step number, 2, to the practice.
                        practice.pass(2)
                    }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 12.dp)
                    .testTag("guide-flow-open-note"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol(
                    "description",
                    18,
                    palette.primary,
                )
                NText(
                    et("Abrir nota vinculada", "Open linked note"),
                    13,
                    palette.primary,
                )
            }
        }

        else -> StageNote(stringResource(R.string.guide_flow_note)) {
            // This branch also catches negative step values, since only 0, 1 and 2 have their own
            // branches.
            NText(stringResource(R.string.guide_flow_turn1), 14)
            NText(stringResource(R.string.guide_flow_turn2), 14, palette.sec)
        }
    }
}

/*
 * Builds the columns and cards of the flows practice in the guide. The caller's cardMoved flag
 * decides which column draws the moved card, so it shows in exactly one place. Each stage reports
 * to the Practice through pass, with index 0 for the first column and 1 for the second. FlowColumn
 * draws a titled, tinted column, and FlowCardView draws each bordered card inside it.
 */
// First column of the flows practice: the dragged card stays here until it has been moved.
@Composable
private fun ColumnScope.flowsPracticeStepOne(cardMoved: Boolean, cardTitle: String, dragOffset: Dp, dragLabel: String, practice: Practice) {
    // The offset is halved before it reaches DraggedCard, so a 40.dp dragOffset becomes 20.dp. The
    // lambda passed to DraggedCard reports step 0.
    if (!cardMoved) DraggedCard(cardTitle, stringResource(R.string.guide_flow_meta1), dragOffset / 2, dragLabel) { practice.pass(0) }
    // This second card is drawn whether or not the first one has moved.
    FlowCardView(stringResource(R.string.guide_flow_card2), stringResource(R.string.guide_flow_meta2))
}

// Second column of the flows practice: once moved, the card shows up here with a cue ring.
@Composable
private fun ColumnScope.flowsPracticeStepTwo(cardMoved: Boolean, cardTitle: String, practice: Practice) {
    if (cardMoved) {
        // The test tag lets UI tests find the moved card inside its cue wrapper.
        Box(
            modifier = Modifier.cue(true, Radius.control).testTag("guide-flow-card"),
            contentAlignment = Alignment.TopStart
        ) {
            // Tapping the moved card reports step 1, so step 1 can only be reached after cardMoved
            // turns true.
            FlowCardView(cardTitle, stringResource(R.string.guide_flow_meta1), onClick = { practice.pass(1) })
        }
    }
    FlowCardView(stringResource(R.string.guide_flow_card3), stringResource(R.string.guide_flow_meta3))
}

@Composable
private fun FlowColumn(title: String, modifier: Modifier, cards: @Composable ColumnScope.() -> Unit) {
    val palette = LocalNotesPalette.current
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(palette.alt, Radius.control)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        NText(
            text = title,
            size = 12,
            color = palette.sec,
            weight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            maxLines = 2
        )
        // The cards run inside this Column, so they share its 6.dp padding and spacing.
        cards()
    }
}

@Composable
private fun FlowCardView(title: String, meta: String, onClick: (() -> Unit)? = null) {
    val palette = LocalNotesPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.control)
            .background(palette.raised)
            .border(1.dp, palette.edge, Radius.control)
            .then(onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        NText(title, 13, weight = FontWeight.SemiBold, maxLines = 2)
        NText(meta, 12, palette.ter, maxLines = 2)
    }
}

/*
 * Holds the movable flow card of the boards practice and the graph practice's entry.
 * DraggedCard keeps its own drag offset and reports a drop past its threshold through a callback,
 * by a long-press drag or its accessibility action. GraphPractice builds the graph steps (drag the
 * hub, pin it, save the view) and hands the stage to the private GraphPractice below.
 */
/**
 * Test tag for the movable card; after a drop or any target action that card is no longer
 * composed.
 */
private const val FlowCardDrag = "guide-flow-drag"

// A flow card that can be long-pressed and dragged; dropping it past the threshold calls moved.
@Composable
private fun DraggedCard(
    title: String,
    meta: String,
    threshold: Dp,
    stage: String,
    moved: () -> Unit,
) {
    // Pixel offset from the card's resting place; it returns to zero whenever a drag ends or is
    // cancelled, so the offset and scale-up last only while the finger is down.
    var drag by remember { mutableStateOf(Offset.Zero) }
    // Drag amounts arrive in pixels, so the Dp threshold is converted; a 120.dp threshold at
    // density 2.0 becomes 240f.
    val limit = with(LocalDensity.current) { threshold.toPx() }
    // The pointerInput block is keyed on Unit and never restarts, so it calls the callback through
    // this updated state to reach the latest moved lambda, not the one from the first composition.
    val currentMoved by androidx.compose.runtime.rememberUpdatedState(moved)
    Box(
        Modifier
            .zIndex(2f)
            .offset { IntOffset(drag.x.roundToInt(), drag.y.roundToInt()) }
            .cue(true, Radius.control)
            .graphicsLayer {
                // Scaling applies only while displaced; an offset of exactly zero counts as not
                // dragging.
                if (drag != Offset.Zero) {
                    scaleX = 1.04f
                    scaleY = 1.04f
                }
            }
            .pointerInput(Unit) {
                // Only horizontal distance decides the drop. With limit 240f, ending at x = 300f
                // calls moved, while x = 200f or a leftward or purely vertical drag just snaps
                // back.
                detectDragGesturesAfterLongPress(
                    onDragEnd = {
                        if (drag.x > limit) currentMoved()
                        drag = Offset.Zero
                    },
                    onDragCancel = { drag = Offset.Zero },
                ) { change, amount ->
                    change.consume()
                    // Deltas accumulate across events, and consuming each change marks it as
                    // handled for other pointer handlers.
                    drag += amount
                }
            }
            .semantics {
                // Screen-reader users get the same outcome as a successful drag without a long
                // press, labelled with the stage text.
                customActions =
                    listOf(
                        CustomAccessibilityAction(stage) {
                            // Returning true reports the action as handled.
                            moved()
                            true
                        },
                    )
            }
            .testTag(FlowCardDrag),
    ) { FlowCardView(title, meta) }
}

/**
 * Builds the three practice steps, passes them with done and practiced to rememberPractice, and
 * renders the canvas inside PracticeLayout.
 */
@Composable
fun GraphPractice(
    done: Boolean,
    practiced: (GuideScene) -> Unit,
) {
    val palette = LocalNotesPalette.current
    val storyPlan = stringResource(R.string.guide_story_plan)
    val graphView = stringResource(R.string.guide_graph_view)
    val steps =
        listOf(
            stringResource(R.string.guide_graph_step_drag, storyPlan),
            stringResource(R.string.guide_graph_step_pin),
            stringResource(R.string.guide_graph_step_save, graphView),
        )
    val practice = rememberPractice(GuideScene.Graph, steps.size, done, practiced)

    PracticeLayout(
        title = stringResource(R.string.guide_graph_title),
        body = stringResource(R.string.guide_graph_body),
        steps = steps,
        practice = practice,
        done = stringResource(R.string.guide_graph_done),
        where = stringResource(R.string.guide_graph_where),
    ) {
        GraphPractice(palette, practice)
    }
}

/*
 * Draws a practice graph scene: five labelled nodes at fixed fractional positions, joined by
 * lines, plus a movable hub whose position is also kept as a fraction of the available size.
 * Progress runs through three steps of the given Practice. Step 0 passes through a GraphHub
 * callback, step 1 through the pin button in the details sheet, and step 2 through the save button
 * in the views sheet. Two local flags open the sheets, and each sheet renders only while its step
 * is current.
 */
@Composable
private fun GraphPractice(palette: NotesPalette, practice: Practice) {
    val notebook = et("Cálculo", "Calculus")
    val history = et("Historia", "History")
    val systems = et("Sistemas", "Systems")
    // Labels are looked up by anchor index, so this list must have at least as many entries as
    // anchors (five each).
    val labels = listOf(notebook, history, systems, et("Guía", "Guide"), et("Referencias", "References"))
    val hub = "Sistemas operativos"
    val saved = et("Vistas guardadas: Todo, Solo lectura, Sistemas", "Saved views: All, Read-only, Systems")
    // Remembered flags that open the two bottom sheets; each sheet's button clears its flag.
    var detailsShown by remember { mutableStateOf(false) }
    var viewsShown by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Pixel sizes scale the fractional offsets; for example, anchor (.20, .20) in a 1000×800
        // px box lands at (200, 160).
        val width = with(LocalDensity.current) { maxWidth.toPx() }
        val height = with(LocalDensity.current) { maxHeight.toPx() }
        // Pin and anchors are fractions of the available size.
        val pin = remember { mutableStateOf(Offset(0.5f, 0.45f)) }
        val anchors = listOf(Offset(.20f,.20f), Offset(.80f,.22f), Offset(.18f,.72f), Offset(.82f,.70f), Offset(.50f,.85f))
        Canvas(Modifier.fillMaxSize()) {
            // zipWithNext joins anchors 0→1→2→3→4 as an open path of four segments, not a loop.
            // The next two lines tie anchors 0 and 4 to the pin. Because pin.value is read inside
            // the draw block, a pin move redraws these lines.
            anchors.zipWithNext().forEach { (a,b) -> drawLine(palette.edge, Offset(a.x*width,a.y*height), Offset(b.x*width,b.y*height), 1.5f) }
            drawLine(palette.edge, Offset(anchors[0].x*width,anchors[0].y*height), Offset(pin.value.x*width,pin.value.y*height), 1.5f)
            drawLine(palette.edge, Offset(anchors[4].x*width,anchors[4].y*height), Offset(pin.value.x*width,pin.value.y*height), 1.5f)
        }
        anchors.forEachIndexed { i, p ->
            GraphDot(labels[i], Offset(p.x*width,p.y*height), if (i==3) palette.accent3 else if (i==4) palette.warn else palette.primary)
        }
        GraphHub(
            hub,
            pin.value,
            width,
            height,
            practice.on(0) || practice.on(1) && !detailsShown,
            practice.at >= 2,
            { pin.value = it },
            { practice.pass(0) },
            { if (practice.on(1)) detailsShown = true },
        )
        // Both the flag and step 1 are required, so the sheet hides if the step moves on even
        // while detailsShown stays true.
        if (detailsShown && practice.on(1)) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).clip(Radius.card).background(palette.raised).border(1.dp, palette.edge, Radius.card).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                NText(hub, 15, weight = FontWeight.SemiBold)
                // on(1) is checked again before passing, so a tap after the step has changed does
                // not pass step 1 a second time.
                Box(Modifier.cue(true, Radius.pill)) { PrimaryButton(et("Fijar aquí", "Pin here"), "push_pin", { if (practice.on(1)) practice.pass(1); detailsShown = false }, Modifier.testTag("guide-graph-pin"), 48, true) }
            }
        }
        Row(Modifier.align(Alignment.TopEnd).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The saved-views chip appears only once the practice is done.
            if (practice.done) Row(Modifier.clip(Radius.pill).background(palette.tint).padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Symbol("bookmarks", 16, palette.primary); NText(saved, 13, palette.primary, FontWeight.Medium) }
            // The icon is cued during step 2 only until the views sheet opens.
            TouchIcon("bookmarks", et("Vistas guardadas", "Saved views"), Modifier.cue(practice.on(2) && !viewsShown, CircleShape).testTag("guide-graph-views"), active = practice.on(2)) { viewsShown = true }
        }
        if (viewsShown && practice.on(2)) {
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp).clip(Radius.card).background(palette.raised).border(1.dp, palette.edge, Radius.card).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NText(et("Vistas guardadas", "Saved views"), 15, weight = FontWeight.SemiBold)
                NText(saved, 14, modifier = Modifier.fillMaxWidth().clip(Radius.control).background(palette.surface).border(1.dp, palette.edge, Radius.control).padding(12.dp,10.dp))
                // Same guard as the pin button: step 2 passes only while current, then the sheet
                // closes.
                Box(Modifier.cue(true, Radius.control)) { PrimaryButton(et("Guardar como nueva", "Save as new"), "bookmark", { if (practice.on(2)) practice.pass(2); viewsShown = false }, Modifier.fillMaxWidth().testTag("guide-graph-save"), 48) }
            }
        }
    }
}

/*
 * Draws a graph practice scene and moves it forward step by step. Points are stored as fractions
 * of the canvas, and the edge drawer scales them by width and height to get pixels. The two step
 * helpers write false to a state holder and then report a numbered step to Practice. GraphDot
 * places a labelled dot on a pixel position.
 */
private fun graphPracticeReadOffset(state: MutableState<Offset>) = state.value

private fun graphPracticeWriteOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

private fun graphPracticeDrawEdges(
    w: Float,
    h: Float,
    seeds: List<Offset>,
    seedState: MutableState<Offset>,
    p: NotesPalette,
    d: DrawScope,
) {
    val seed = graphPracticeReadOffset(seedState)
    // Scales the fractional seed to pixels. For example, seed (0.5, 0.25) on a 400×200 canvas
    // gives (200, 50).
    val seedPx = Offset(seed.x * w, seed.y * h)
    // Draws one edge from the seed to each entry in seeds, so an empty list draws nothing.
    seeds.forEach { s ->
        d.drawLine(
            color = p.edge2,
            start = seedPx,
            end = Offset(s.x * w, s.y * h),
            strokeWidth = with(d) { 2.dp.toPx() },
        )
    }
}

private fun graphPracticeStepOne(practice: Practice, state: MutableState<Boolean>) {
    // The state is written before pass(1) is called, so the flag is already false when the step is
    // recorded.
    state.value = false
    practice.pass(1)
}

private fun graphPracticeStepTwo(practice: Practice, state: MutableState<Boolean>) {
    state.value = false
    practice.pass(2)
}

@Composable
private fun GraphDot(s: String, at: Offset, color: Color) {
    // The density is read here because the offset lambda has to convert dp values to whole pixels.
    val d = LocalDensity.current
    Column(
        Modifier
            // Centres the 96dp column horizontally on the point, with the dot's middle on it vertically.
            .offset { IntOffset((at.x - d.run { 48.dp.toPx() }).roundToInt(), (at.y - d.run { 8.dp.toPx() }).roundToInt()) }
            .width(96.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The dot is 16dp, so the 8dp vertical shift above puts its centre on the point.
        Box(Modifier.size(16.dp).clip(CircleShape).background(color))
        NText(s, 11, LocalNotesPalette.current.sec, maxLines = 2, align = TextAlign.Center)
    }
}

/*
 * Draws one draggable graph hub: a 112dp column holding a 28dp primary-coloured circle, with a pin
 * symbol when pinned, above the name. Its anchor is a fraction of the graph's w by h area.
 * Long-press drags report new fractions through moved, and dropped fires when the drag ends.
 */
/*
 * Graph hub card: a circle, optionally pinned, with its name below. A long-press drag
 * moves it within 0.1..0.9 of the graph's width and height; a tap calls [tapped].
 */
@Composable
private fun GraphHub(
    name: String,
    at: Offset,
    w: Float,
    h: Float,
    cue: Boolean,
    pinned: Boolean,
    moved: (Offset) -> Unit,
    dropped: () -> Unit,
    tapped: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    val density = LocalDensity.current
    // This is half the 112dp column width, so subtracting it centres the column horizontally on
    // the anchor.
    val half = with(density) { 56.dp.toPx() }
    // Re-read the anchor and handlers live so a running drag uses the hub's latest spot and callbacks.
    val current = rememberUpdatedState(at)
    val move = rememberUpdatedState(moved)
    val drop = rememberUpdatedState(dropped)
    // Converts the fractional anchor to pixels, with the circle's centre on the anchor. The 14dp
    // lift is half the 28dp circle. At density 2 with at.x 0.5 and w 1000, x is 500 − 112 = 388.
    val offsetAt: Density.() -> IntOffset = remember(at, w, half, h, density) {
        { IntOffset((at.x * w - half).roundToInt(), (at.y * h - with(density) { 14.dp.toPx() }).roundToInt()) }
    }
    Column(
        modifier = Modifier
            .offset(offsetAt)
            .width(112.dp)
            .pointerInput(w, h) {
                // Each drag delta is in pixels, so it is divided by w or h and added to the latest
                // anchor. The new value only builds up if moved feeds it back as at. With base.x
                // 0.85, drag.x 200 and w 1000, the result is 1.05, clamped to 0.9.
                detectDragGesturesAfterLongPress(
                    onDragEnd = { drop.value() },
                    onDrag = { change, drag ->
                        change.consume()
                        val base = current.value
                        move.value(Offset(
                            (base.x + drag.x / w).coerceIn(0.1f, 0.9f),
                            (base.y + drag.y / h).coerceIn(0.1f, 0.9f),
                        ))
                    },
                )
            }
            .clickable(onClick = tapped)
            .testTag("guide-graph-hub"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(28.dp)
                .cue(cue, CircleShape)
                .clip(CircleShape)
                .background(palette.primary),
            contentAlignment = Alignment.Center,
        ) {
            // The pin symbol is shown only when pinned; otherwise the circle is empty.
            if (pinned) Symbol("push_pin", 16, palette.onPrimary)
        }
        NText(
            name,
            12,
            weight = FontWeight.SemiBold,
            maxLines = 2,
            textAlign = TextAlign.Center,
        )
    }
}

