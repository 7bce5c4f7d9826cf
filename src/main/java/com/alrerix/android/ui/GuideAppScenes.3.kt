/*
 * Builds the meeting practice scene: a drag-sensitive card of talking points, then, once it has
 * been dragged, a panel of the other side's lines and, after step 1 is reported, two hint rows.
 * MeetingPractice resolves every string up front, builds practice state for the three listed steps
 * and hands both to PracticeLayout. A local `scrolled` flag, set only through ScrollCard's
 * callback, gates everything below the card. ScrollCard, BubblePanel and DotRow are private layout
 * helpers that take the palette.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.languageLabel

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
    // Plain `remember` keeps the flag only while this composable stays in composition; it starts
    // false, so the panels below stay hidden.
    var scrolled by remember { mutableStateOf(false) }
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
        Text(
            stringResource(R.string.guide_meet_scroll),
            color = palette.accent, fontWeight = FontWeight.Bold,
        )
        // The callback only flips the flag; ScrollCard reads `scrolled` so it stops calling back
        // once it is true.
        ScrollCard(palette, scrolled, onScrolled = { scrolled = true }) {
            points.forEach {
                Text(it, color = palette.text, style = SectionTitleStyle)
                Spacer(Modifier.height(6.dp))
            }
        }
        if (scrolled) {
            // The call sits in composition, so it runs again on each recomposition while
            // `scrolled` is true.
            practice.advance(0)
            Spacer(Modifier.height(14.dp))
            Text(them, color = palette.accent, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            BubblePanel(palette) {
                theirLines.forEach {
                    Text(it, color = palette.text, style = SectionTitleStyle)
                    Spacer(Modifier.height(6.dp))
                }
            }
            Text(
                stringResource(R.string.guide_meet_overlay, label),
                color = palette.secondary, style = CaptionStyle,
            )
            Spacer(Modifier.height(8.dp))
            // The extra hints appear only once the practice state reports step 1.
            if (practice.step(1)) {
                practice.advance(0)
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.guide_meet_extras), color = palette.secondary, style = CaptionStyle)
                Spacer(Modifier.height(6.dp))
                BubblePanel(palette) {
                    DotRow(palette, false, stringResource(R.string.guide_meet_advice))
                    Spacer(Modifier.height(6.dp))
                    DotRow(palette, false, stringResource(R.string.guide_meet_question))
                }
            }
        }
    }
}

@Composable
private fun ScrollCard(
    palette: NotesPalette,
    scrolled: Boolean,
    onScrolled: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The fixed 130dp height bounds the drag area; `scrollable` only reports drag deltas and
    // nothing offsets the content, so the card acts as a gesture detector.
    Box(
        Modifier.fillMaxWidth()
            .height(130.dp)
            .scrollable(
                state = rememberScrollableState { delta ->
                    // An upward drag past a small threshold counts as having scrolled.
                    if (!scrolled && delta < -8) onScrolled()
                    // Returning the full delta marks it all consumed; a drag of -12 triggers the
                    // callback, while -5 does not.
                    delta
                },
                orientation = Orientation.Vertical,
            )
            .clip(RoundedCornerShape(16.dp))
            .background(palette.card),
    ) {
        Column(Modifier.padding(12.dp)) { content() }
    }
    // The gap sits inside the helper, so every caller gets 10dp below the card.
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun BubblePanel(
    palette: NotesPalette,
    content: @Composable () -> Unit,
) {
    // Clip, background and border share one 18dp shape so the border follows the rounded corners;
    // padding comes last so content is inset inside the border.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(palette.card)
            .border(1.dp, palette.accent.copy(alpha = 0.4f), RoundedCornerShape(18.dp))
            .padding(12.dp),
    ) { content() }
}

@Composable
private fun DotRow(
    palette: NotesPalette,
    on: Boolean,
    text: String,
) {
    // `on` selects the filled dot and accent color; MeetingPractice only passes false, so it
    // always shows the hollow, secondary style.
    Text(
        if (on)
            "● $text"
        else
            "○ $text",
        color = if (on)
            palette.accent
        else
            palette.secondary,
        style = CaptionStyle,
    )
}
