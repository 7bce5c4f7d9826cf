/*
 * Draws a destructive-action button whose tappable area is never shorter than the touch-target
 * token, while the visible filled pill can be shorter. The outer box owns the click, the button
 * role and the spoken label. The inner box paints the fill at the requested height, centred within
 * the outer box.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.BrandInk
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.WaTokens

/** Filled button with a destructive (red) background and a white label. */
@Composable
fun DangerButton(
    label: String,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    description: String? = null,
    onClick: () -> Unit
) {
    val notes = LocalNotesPalette.current
    // Compact mode applies only when the requested height is under the touch target, and it trims
    // the padding from 22 to 14 dp and the text from 15 to 14.
    val compactLabel = height < WaTokens.Height.touchTarget
    // The minimum height keeps the tap area full-size even for a short pill. The matching clip
    // keeps the press ripple inside the rounded shape.
    Box(
        modifier = modifier
            .heightIn(min = WaTokens.Height.touchTarget)
            .clip(Radius.row)
            .clickable(
                onClickLabel = description ?: label,
                onClick = onClick
            )
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // Optional spoken label that overrides the visible text.
                if (description != null) contentDescription = description
            },
        contentAlignment = Alignment.Center
    ) {
        // The exact height here sets the visible size. Any extra outer height stays unpainted
        // above and below the pill.
        Box(
            modifier = Modifier
                .height(height)
                .clip(Radius.row)
                .background(notes.err)
                .padding(horizontal = if (compactLabel) 14.dp else 22.dp),
            contentAlignment = Alignment.Center
        ) {
            // A single line keeps the label from wrapping past the fixed pill height.
            NText(label, if (compactLabel) 14 else 15, BrandInk.white, FontWeight.SemiBold, maxLines = 1)
        }
    }
}
