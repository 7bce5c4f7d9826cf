/*
 * Renders one guided practice that walks the user through transcribing a file, with practice.at
 * choosing the stage shown. The first stage lists sample files, the second shows transcription
 * options and a transcribe button, and the last shows the resulting transcript followed by a
 * scanned-PDF prompt. Each stage's only actionable control calls practice.pass with that stage's
 * own index. The audio file name s is carried across the first two stages. The last stage then
 * switches its lower half on practice.done.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.TranscribeCredits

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
                    name = s,
                    meta = stringResource(R.string.guide_files_audio_meta),
                    key = true,
                    tag = "guide-file-audio",
                    onClick = { practice.pass(0) },
                )
                StageRow(
                    icon = "video_file",
                    name = stringResource(R.string.guide_files_video),
                    meta = stringResource(R.string.guide_files_video_meta),
                )
                StageRow(
                    icon = "picture_as_pdf",
                    name = stringResource(R.string.guide_files_pdf),
                )
                StageRow(
                    icon = "image",
                    name = stringResource(R.string.guide_files_image),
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
                        icon = "transcribe",
                        onClick = { practice.pass(1) },
                        meta = creditsLabel(TranscribeCredits.forMillis(760_000L)),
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
