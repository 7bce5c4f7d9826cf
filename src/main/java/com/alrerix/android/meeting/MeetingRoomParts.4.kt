/*
 * Provides two meeting-room composables: FitLine, which picks a font size for one line of text,
 * and RoomBar, which lays out a row of room buttons. FitLine measures the text at each candidate
 * size against its own width limit. RoomBar draws a canvas background with a one-dp top rule and
 * gives each RoomButton an equal share of the width.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.geistMono
import com.alrerix.android.ui.localNotesPalette
import com.alrerix.android.ui.skinSans

/** Single-line text using the first of [sizes] whose measured width (plus 4%) fits the available width. */
@Composable
fun FitLine(
    text: String,
    sizes: List<Float>,
    color: Color,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    align: Alignment = Alignment.Center,
) {
    // The measurer is remembered across recompositions, so each measure call reuses it instead of
    // making a new one.
    val measurer = rememberTextMeasurer()
    val family = if (mono) geistMono else skinSans
    BoxWithConstraints(modifier, contentAlignment = align) {
        // Both this limit and the measured width are in pixels. An unbounded parent gives a very
        // large maxWidth, so the first size always fits there.
        val maxW = constraints.maxWidth
        // Sizes are tried in list order, so callers should list them largest first. For example, a
        // 200px-wide measure gives 208, which fits a 210px limit but not a 205px one.
        val size = sizes.firstOrNull { size ->
            measurer.measure(
                text,
                style = TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = family),
                softWrap = false,
                maxLines = 1,
            ).size.width * 1.04f <= maxW
        }
        // When no size fits, or sizes is empty, nothing is drawn and the box stays empty.
        if (size != null) {
            NText(
                text,
                size,
                color = color,
                weight = weight,
                maxLines = 1,
                mono = mono,
            )
        }
    }
}

@Composable
fun RoomBar(
    buttons: List<RoomButton>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    /** Extra horizontal padding. */
    inset: Dp = 0.dp,
) {
    val palette = localNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(palette.canvas)
            .drawBehind {
                // Drawn at y = 0 across the full width, before padding is applied, so the rule
                // spans the whole bar edge.
                drawLine(
                    palette.alt,
                    Offset(0f, 0f),
                    Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .then(modifier)
            .padding(
                start = WaTokens.Space.s6 + inset,
                top = WaTokens.Space.s8,
                end = WaTokens.Space.s6 + inset,
                bottom = 10.dp,
            )
            .testTag("meeting-bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Every control gets weight 1f, so n buttons each take 1/n of the padded width.
        buttons.forEach { button ->
            RoomControl(button, enabled, Modifier.weight(1f))
        }
    }
}
