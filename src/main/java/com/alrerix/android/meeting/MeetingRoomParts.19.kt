/*
 * Compose pieces for the meeting room's flow states: a name pill, a permission cover and a
 * left-the-meeting cover, plus a font-size picker for step labels. Each piece reads its colors
 * from LocalNotesPalette.current and passes Spanish and English text to et. Both covers put
 * BrandRing and then their text inside CenteredCover. stepLabelsFit measures every label at each
 * candidate size and returns the first size that passes both width checks.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.SkinSans
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

/**
 * The flow-state covers. Each answers its state in words.
 */

/** "Entras como {0}" — who the user is joining as. */
@Composable
fun EntryName(name: String) {
    val p = LocalNotesPalette.current
    // Clipping comes before background, so the tint is drawn as a circle-clipped pill and the
    // padding sits inside the tinted area.
    Row(
        Modifier.clip(CircleShape).background(p.tint)
            .padding(horizontal = WaTokens.Space.S12, vertical = WaTokens.Space.S4)
            .testTag("meeting-entry-name"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S6),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Symbol("person", size = 16, color = p.primary)
        // maxLines = 1 keeps a long name on one line inside the pill.
        NText(
            et("Entras como {0}", "Joining as {0}", name),
            size = 13,
            color = p.text,
            maxLines = 1
        )
    }
}

/** Microphone or camera not granted yet — the reason it is needed. */
@Composable
fun PermissionCover() {
    val p = LocalNotesPalette.current
    // The test tag is passed to CenteredCover, so tests find the whole cover rather than its text.
    CenteredCover(Modifier.testTag("meeting-permission")) {
        BrandRing()
        NText(
            et(
                "Permite el micrófono y la cámara",
                "Allow the microphone and the camera"
            ),
            size = 16,
            color = p.text,
            weight = FontWeight.SemiBold,
            align = TextAlign.Center
        )
        NText(
            et(
                "Son para que te oigan y te vean en la reunión. " +
                    "Sin micrófono se graba solo a los demás.",
                "They let the meeting hear and see you. " +
                    "Without the microphone only the others are recorded."
            ),
            size = 13,
            color = p.ter,
            align = TextAlign.Center
        )
    }
}

/** Left the meeting — notes that the recording is kept, if there is one. */
@Composable
fun OutCover(model: MeetingRoomModel) {
    val p = LocalNotesPalette.current
    CenteredCover(Modifier.testTag("meeting-out")) {
        BrandRing()
        // The sentence appears only when model.hasRecording is true; otherwise the cover shows the
        // brand ring alone.
        if (model.hasRecording) {
            NText(
                et(
                    "Lo grabado está a salvo en este teléfono.",
                    "What was recorded is safe on this phone."
                ),
                size = 14,
                color = p.sec,
                weight = FontWeight.Medium,
                align = TextAlign.Center
            )
        }
    }
}

/**
 * Picks the first font size (12 sp, then 11 sp) at which the step labels fit
 * their equal shares of [width]; falls back to 11 sp marked as not fitting.
 */
@Composable
private fun stepLabelsFit(labels: List<String>, width: Dp): StepLabelsFit {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Each label gets an equal share of the width in pixels; for example, 300 dp and three labels
    // give 100 dp per segment.
    val segment = with(density) { (width / labels.size).toPx() }
    val gap = with(density) { WaTokens.Space.S6.toPx() }
    // Sizes are tried from largest to smallest, so the result is the biggest size that passes.
    for (sizeSp in listOf(12, 11)) {
        val widths = labels.map {
            measurer.measure(
                it,
                TextStyle(
                    fontSize = sizeSp.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = SkinSans
                ),
                softWrap = false,
                maxLines = 1
            ).size.width
        }
        // The first and last labels must each fit inside one segment, or this size is skipped.
        if (widths.first() > segment || widths.last() > segment) continue
        // For each pair of neighbours, half their combined width plus the gap must fit one
        // segment; for example, 80 px and 100 px with a 15 px gap need 105 px, which fits a 120 px
        // segment.
        if (widths.zipWithNext().all { (a, b) -> (a + b) / 2f + gap <= segment }) {
            return StepLabelsFit(sp = sizeSp, fits = true)
        }
    }
    // If no size passes, 11 sp is still returned, with fits set to false so callers can tell.
    return StepLabelsFit(sp = 11, fits = false)
}
