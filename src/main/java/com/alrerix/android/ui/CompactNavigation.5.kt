/*
 * Draws the compact shell's menu entry and activity entry, each an icon button that can carry a
 * small overlay marker. The menu button shows only an amber dot when attention is pending. The
 * activity button shows a numbered badge, reading its default job and attention counts from a
 * composition local. That local has no usable default, so something above must provide it before
 * ActivityButton is composed without explicit counts.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.flows.tr

/**
 * The default factory throws, so reading this local outside a provider fails at composition time;
 * being static, a new value recomposes the whole provided subtree.
 */
private val LocalCompactNavigation =
    staticCompositionLocalOf<CompactNavigation> { error("CompactNavigation not provided") }

@Composable
private fun MenuButton(onMenu: () -> Unit, attention: Int) {
    val palette = LocalNotesPalette.current
    // The spoken label carries the count, e.g. attention 3 formats the attention string with 3,
    // while the visual dot shows no number.
    val label =
        if (attention > 0) stringResource(R.string.shell_menu_attention, attention)
        else stringResource(R.string.shell_menu)
    // The box is the full touch size, so the dot aligned TopEnd sits over the icon's corner rather
    // than outside it.
    Box(
        Modifier
            .size(ModuleBarSpec.touch)
            .testTag("shell-menu"),
        contentAlignment = Alignment.TopStart,
    ) {
        TouchIcon("menu", label, tint = palette.text, size = 24, onClick = onMenu)
        // Zero or negative counts show no dot.
        if (attention > 0) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(WaTokens.Space.s8)
                    .clip(CircleShape)
                    .background(palette.amber)
                    // The canvas ring separates the dot from the glyph it overlaps.
                    .border(1.5.dp, palette.canvas, CircleShape)
                    .testTag("shell-menu-attention"),
            )
        }
    }
}

/** Activity entry with a count badge; a pending attention count takes precedence over running jobs. */
@Composable
fun ActivityButton(
    onActivity: () -> Unit,
    jobs: Int = LocalCompactNavigation.current.jobs,
    attention: Int = LocalCompactNavigation.current.attention,
) {
    val palette = LocalNotesPalette.current
    // Negative counts count as no state, same as zero.
    val hasState = jobs > 0 || attention > 0
    // Only the nonzero parts join the label, e.g. jobs 2 and attention 0 give the activity text
    // plus the in-progress part.
    val label =
        listOfNotNull(
                tr("Actividad", "Activity"),
                if (jobs > 0) tr("{0} en curso", "{0} in progress", jobs) else null,
                if (attention > 0) tr("{0} piden atención", "{0} need attention", attention)
                else null,
            )
            .joinToString(", ")
    Box(
        Modifier
            .size(48.dp)
            .testTag("activity-entry")
    ) {
        TouchIcon("timeline", label, onClick = onActivity)
        val attentionTone = attention > 0
        // Attention wins over jobs: jobs 2 and attention 1 show an amber badge reading 1.
        val count = if (attentionTone) attention else jobs
        if (hasState) {
            // A minimum size rather than a fixed one lets multi-digit counts widen the badge.
            Box(
                Modifier.align(Alignment.TopEnd)
                    .padding(6.dp)
                    .sizeIn(minWidth = 16.dp, minHeight = 16.dp)
                    .clip(CircleShape)
                    .background(
                        if (attentionTone) palette.amber
                        else palette.primary
                    )
                    .testTag(
                        if (attentionTone) "activity-badge-attention"
                        else "activity-badge"
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Text colour pairs with the background: onPrimary on primary, BrandInk.viewer on
                // amber.
                NText(
                    count.toString(),
                    fontSize = 10,
                    color =
                        if (attention == 0) palette.onPrimary else BrandInk.viewer,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
