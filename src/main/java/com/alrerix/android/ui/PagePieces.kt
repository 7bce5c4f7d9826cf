/*
 * Small pieces several screens share: the eyebrow label over a title, a quiet icon button, a
 * floating card anchored over the page, the light scrim behind a composer, and FitOrScroll, a
 * column that takes only the height its content needs and scrolls (with a thin bar) when the
 * content needs more than it is given.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/** A small spaced-out label over a title, in [color] (the faint text colour by default). */
@Composable
fun Eyebrow(text: String, color: Color = Color.Unspecified) {
    val p = LocalNotesPalette.current
    androidx.compose.material3.Text(
        text.uppercase(),
        color = if (color == Color.Unspecified) p.ter else color,
        style = WaTokens.Text.eyebrow.copy(fontFamily = SkinSans),
        maxLines = 1,
    )
}

/**
 * An icon button with no frame: the icon [name] at [size] dp in a round [box] dp target, read to
 * screen readers as [description].
 */
@Composable
fun QuietIcon(
    name: String,
    description: String,
    box: Int,
    size: Int,
    color: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    val ink = if (color == Color.Unspecified) LocalNotesPalette.current.sec else color
    TouchIcon(name, description, color = ink, size = size, touch = box, onClick = onClick)
}

/** A card floating over the page, with the menu shadow, holding a column. */
@Composable
fun AnchoredCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalNotesPalette.current
    Column(
        modifier
            .waElevation(WaTokens.Elevation.menu, Radius.card, p.dark)
            .clip(Radius.card)
            .background(p.raised)
            .border(1.dp, p.edge, Radius.card)
            .padding(12.dp),
        content = content,
    )
}

/** The light scrim behind a composer; a tap on it calls [onDismiss]. */
@Composable
fun ComposerScrim(onDismiss: () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(BrandInk.composerScrim)
            .clearAndSetSemantics { }
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
    )
}

/**
 * A column as tall as its content, up to the height it is given; beyond that it scrolls, shows a
 * thin bar at its end edge (test tag [tag]) and, with [fade], fades its bottom edge while more is
 * below. Returns whether it scrolls.
 */
@Composable
fun FitOrScroll(
    tag: String,
    modifier: Modifier = Modifier,
    fade: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
): Boolean {
    val p = LocalNotesPalette.current
    val scroll = rememberScrollState()
    val scrolls = scroll.maxValue > 0
    Box(modifier) {
        Column(
            Modifier
                .verticalScroll(scroll)
                .padding(end = if (scrolls) WaTokens.Space.s8 else 0.dp),
            content = content,
        )
        if (scrolls) {
            Box(
                Modifier
                    .matchParentSize()
                    .testTag(tag)
                    .clearAndSetSemantics { }
                    .drawWithContent {
                        val track = size.height
                        val total = track + scroll.maxValue
                        val thumb = (track * track / total).coerceAtLeast(16.dp.toPx())
                        val top = (track - thumb) * scroll.value / scroll.maxValue
                        val width = 3.dp.toPx()
                        drawRoundRect(
                            p.edge2,
                            topLeft = Offset(size.width - width, top),
                            size = Size(width, thumb),
                            cornerRadius = CornerRadius(width / 2, width / 2),
                        )
                        if (fade && scroll.value < scroll.maxValue) {
                            val band = 24.dp.toPx()
                            drawRect(
                                Brush.verticalGradient(listOf(p.raised.copy(alpha = 0f), p.raised), startY = track - band, endY = track),
                                topLeft = Offset(0f, track - band),
                                size = Size(size.width, band),
                            )
                        }
                    },
            )
        }
    }
    return scrolls
}
