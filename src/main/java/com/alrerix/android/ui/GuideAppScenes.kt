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
            leading = { Symbol(icon, 20, palette.sec, false) },
            subtitle = sub?.let { { NText(it, 12, palette.ter, null, null, 1, 0f, 0f, null, null, false, false, false) } },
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
    // Position in this list is the index each CuedBox below uses, so reordering entries without
    // changing those indices would cue the wrong part of the panel. The first step embeds the same
    // audio file name that is shown under the upload icon.
    val steps = listOf(
        stringResource(R.string.guide_files_step_pick, file),
        stringResource(R.string.guide_transcribe_step_cost),
        stringResource(R.string.guide_files_step_pdf),
    )
    // The step count comes from the list itself, so the three entries line up with the cue indices
    // 0, 1 and 2 used below.
    val practice = rememberPractice(GuideScene.Files, steps.size, done, practiced)
    PracticeLayout(
        title = stringResource(R.string.guide_files_title),
        body = stringResource(R.string.guide_files_body),
        steps = steps,
        practice = practice,
        badge = stringResource(R.string.guide_files_done),
        note = stringResource(R.string.guide_files_where),
    ) {
        practice.box {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Index 0 ties the upload icon to the step that picks the file.
                CuedBox(practice, 0) { Symbol("upload", 34, palette.sec, false) }
                NText(
                    file,
                    12,
                    palette.ter,
                    null,
                    null,
                    0,
                    0f,
                    0f,
                    FontFamily.Monospace,
                    null,
                    false,
                    true,
                    false,
                )
                // Index 1 pairs the cloud chip with the same cost string used for step 1, so the
                // panel repeats that step's text word for word.
                CuedBox(practice, 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        CloudChip()
                        NText(stringResource(R.string.guide_transcribe_step_cost), 12, palette.ter, null, null, 0, 0f, 0f, null, null, false, false, false)
                    }
                }
                // Index 2 cues the outlined save-as-PDF button for the last step. The border is
                // applied before the padding, so it is drawn around the outside of the padded row.
                CuedBox(practice, 2) {
                    Row(
                        Modifier
                            .border(1.dp, palette.sep, RoundedCornerShape(8.dp))
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Symbol("document", 12, palette.sec, false)
                        NText(stringResource(R.string.guide_save_pdf), 12, palette.sec, null, null, 0, 0f, 0f, null, null, false, false, false)
                    }
                }
            }
        }
    }
}
