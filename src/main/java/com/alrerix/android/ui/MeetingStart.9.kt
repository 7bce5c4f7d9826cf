/*
 * Two private composables draw small tappable controls: a text-only link button and a pill-shaped
 * chip with an optional icon and value. Both take colours from LocalNotesPalette, give themselves
 * the Button role for accessibility and carry a test tag for UI tests.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun LinkButton(label: String, tag: String, onClick: () -> Unit) {
    // Padding sits inside the clickable, so the whole padded width reacts to taps, and heightIn
    // keeps the target at least 40dp tall even for a short label.
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = WaTokens.Space.s6)
            .testTag(tag),
        contentAlignment = Alignment.Center
    ) {
        NText(label, size = 13, color = LocalNotesPalette.current.primary, weight = FontWeight.SemiBold)
    }
}

@Composable
private fun MeetingChip(
    icon: String?,
    label: String,
    value: String?,
    tag: String,
    on: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalNotesPalette.current
    // The outer Box keeps the touch target at least 44dp tall while the visible pill inside is
    // only sm plus s2 high; merging descendants makes accessibility services announce icon, label
    // and value as one button.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .testTag(tag),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .height(WaTokens.Height.sm + WaTokens.Space.s2)
                .background(if (on) palette.tint else palette.raised, Radius.lg)
                .border(1.dp, if (on) palette.tint else palette.edge, Radius.lg)
                .padding(horizontal = WaTokens.Space.s8),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null icon or value is left out, so the row may hold only the label.
            if (icon != null) {
                Symbol(icon, size = 16, color = if (on) palette.primary else palette.sec)
            }
            NText(label, size = 12, color = if (on) palette.primary else palette.sec, weight = FontWeight.Medium, lines = 1)
            if (value != null) {
                NText(value, size = 12, color = palette.primary, weight = FontWeight.SemiBold, lines = 1)
            }
        }
    }
}
