/*
 * Draws a 48dp-high, full-width accessory bar with a thin line along its top edge. From left to
 * right it holds optional leading controls, a content area that takes all remaining width, and
 * optional fixed controls pinned to the end. The content either sits in a plain row or scrolls
 * horizontally beneath a fade into the bar color.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun KeyboardAccessoryBar(
    label: String,
    modifier: Modifier = Modifier,
    background: Color = LocalNotesPalette.current.canvas,
    topLine: Color = LocalNotesPalette.current.edge,
    fixed: @Composable (RowScope.() -> Unit)? = null,
    fixedDivider: Boolean = true,
    leading: @Composable (RowScope.() -> Unit)? = null,
    /** Scroll the content horizontally behind a right-edge fade instead of laying it out in a plain row. */
    slides: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The background comes before drawBehind in the chain, so the border is painted over the fill.
    // The stroke is centered on y=0, so only half its width falls inside the bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(background)
            .drawBehind {
                // Top border line across the full width
                drawLine(
                    color = topLine,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .testTag("keyboard-accessory")
            .semantics {
                // The label becomes the bar's spoken description, and the traversal group makes
                // screen readers visit the bar's children together as one unit.
                contentDescription = label
                isTraversalGroup = true
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading controls are unweighted, so they keep their own width ahead of the weighted
        // content area.
        leading?.let {
            Row(modifier = Modifier.padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically) { it() }
        }
        // Both branches give the content weight(1f), so the fixed controls are pushed to the right
        // edge whichever layout is used.
        if (!slides) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { content() }
        } else Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The 28dp end padding matches the fade width, so when scrolled fully to the end the
            // last item sits clear of the gradient.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 4.dp, end = 28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { content() }
            // It is drawn after the scrolling row, so it overlays that row, fading from
            // transparent to the bar color.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(28.dp)
                    .fillMaxHeight()
                    .background(Brush.horizontalGradient(listOf(background.copy(alpha = 0f), background))),
            )
        }
        // Fixed controls sit outside the scrolling area, so they stay visible however far the
        // content is scrolled.
        if (fixed != null) {
            if (fixedDivider) Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(28.dp)
                    .background(LocalNotesPalette.current.edge),
            )
            Row(
                modifier = Modifier.padding(start = 6.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { fixed() }
        }
    }
}
