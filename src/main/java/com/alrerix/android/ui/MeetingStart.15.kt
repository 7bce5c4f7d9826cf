/*
 * Private composables for a meeting-start screen. One offers two create-meeting chips, one shows a
 * symbol with a heading and body, and one pairs a primary action with a tappable secondary line.
 * Every tap reports only a string key to a caller callback. Spacing comes from WaTokens and
 * colours from LocalNotesPalette.current.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A FlowRow wraps the two chips onto a new line when the width is too narrow for both. Each tap
 * sends a fixed "meeting-create:<provider>" key to onCreate.
 */
@Composable
private fun NoLinkStep(onCreate: (String) -> Unit) {
    FlowRow(
        modifier = Modifier.padding(top = WaTokens.Space.s6),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
    ) {
        MeetingChip("videocam", et("Crear en Zoom", "Create in Zoom"), null, "meeting-create-zoom") {
            // The caller receives nothing but this string, so it must match the key the caller
            // checks for.
            onCreate("meeting-create:zoom")
        }
        MeetingChip("videocam", et("Crear en Meet", "Create in Meet"), null, "meeting-create-meet") {
            onCreate("meeting-create:meet")
        }
    }
}

@Composable
private fun Situation(symbol: String, headline: String, body: String) {
    val palette = LocalNotesPalette.current
    // The column is aligned to the start and spaced at s8. The headline carries heading semantics
    // so screen readers can navigate to it.
    Column(
        modifier = Modifier.padding(top = WaTokens.Space.s8).testTag("meeting-situation"),
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
        horizontalAlignment = Alignment.Start,
    ) {
        Symbol(symbol, 24, palette.primary)
        NText(headline, 20, weight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() })
        NText(body, 14, palette.sec, lineHeight = 20f)
    }
}

@Composable
private fun SituationCta(
    primary: String,
    primaryAction: String,
    second: String,
    secondAction: String,
    onAction: (String) -> Unit,
) {
    // Both the primary and the secondary action go through the same onAction and differ only by
    // their key string.
    CaptureCta(primary, primaryAction, onAction) {
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clickable { onAction(secondAction) }
                .semantics { role = Role.Button }
                .testTag("meeting-situation-second"),
            contentAlignment = Alignment.CenterStart,
        ) {
            NText(second, 14, LocalNotesPalette.current.sec)
        }
    }
}
