/*
 * Builds parts of the meeting start screen in Compose: a column with meeting options, an optional
 * row of pending checks and a consent box; a column of alternative rows for starting without a
 * pasted link; and the enter and exit transitions for these parts. Every tap reaches the caller
 * through the same onPhone callback as a string key, so the caller tells actions apart only by
 * that key. The transitions read LocalReducedMotion and fall back to plain fades.
 */
package com.alrerix.android.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.alrerix.android.meeting.MeetingLink
import com.alrerix.android.meeting.MeetingPlatform

/** Opciones de la reunión, comprobaciones pendientes y consentimiento. */
@Composable
private fun linkStepOptions(
    compact: Boolean,
    state: CaptureViewState,
    onPhone: (String) -> Unit,
    phone: MeetingStartPhone,
) {
            // Compact mode narrows the gap between children from s12 to s8.
            Column(
                verticalArrangement = Arrangement.spacedBy(if (compact) WaTokens.Space.s8 else WaTokens.Space.s12),
                horizontalAlignment = Alignment.Start,
            ) {
                MeetingOptions(state = state, onPhone = onPhone, compact = compact)

                // The pending row is left out entirely when there are no checks, so no empty row
                // takes up space.
                if (phone.checks.isNotEmpty()) {
                    PendingRow(checks = phone.checks, onPhone = onPhone)
                }

                ConsentBox(state = state, onPhone = onPhone, compact = compact)
            }
}

/** Filas de alternativas: última reunión, otra app, sin enlace. */
@Composable
private fun linkStepRows(
    phone: MeetingStartPhone,
    compact: Boolean,
    onPhone: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The last-meeting row appears only when phone.last is non-null.
        phone.last?.let { last ->
            val parsed = MeetingLink.parse(last.url)
            // Sin plataforma reconocida se muestra Zoom.
            val platform = parsed?.platform ?: MeetingPlatform.ZOOM
            // The hint names the platform parsed from the last URL and says whether the meeting
            // continues in the same note (noteId present) or starts a new one.
            LinkRow(
                iconKey = "history",
                label = et("Volver a tu última reunión", "Back to your last meeting"),
                hint = if (last.noteId != null) {
                    et(
                        "{0} · sigue en la misma nota",
                        "{0} · goes on in the same note",
                        platformName(platform),
                    )
                } else {
                    et("{0} · en una nota nueva", "{0} · in a new note", platformName(platform))
                },
                anchor = "meeting-last",
                compact = compact,
                onClick = { onPhone("meeting-last") },
            )
        }
        // The anchor here is "meeting-other-app" while the key sent to onPhone is "meeting-other",
        // so the two strings differ for this row.
        LinkRow(
            iconKey = "call",
            label = et("No, es otra app", "No, it is another app"),
            hint = et("Teams, WhatsApp o una llamada", "Teams, WhatsApp or a call"),
            anchor = "meeting-other-app",
            compact = compact,
            onClick = { onPhone("meeting-other") },
        )
        LinkRow(
            iconKey = "link_off",
            label = et("No tengo el enlace", "I do not have the link"),
            hint = et(
                "Me invitaron en otro aparato, o yo organizo",
                "I was invited on another device, or I organize it",
            ),
            anchor = "meeting-no-link",
            compact = compact,
            onClick = { onPhone("meeting-no-link") },
        )
    }
}

/**
 * With reduced motion the part only fades in; otherwise it fades and grows vertically, both on the
 * Smooth spring.
 */
@Composable
private fun meetingEnter(): EnterTransition =
    if (LocalReducedMotion.current) {
        fadeIn()
    } else {
        fadeIn(animationSpec = WaTokens.Spring.Smooth.spec()) +
            expandVertically(animationSpec = WaTokens.Spring.Smooth.spec())
    }

/**
 * The exit uses the Effects spring rather than Smooth, and with reduced motion it only fades out.
 */
@Composable
private fun meetingExit(): ExitTransition =
    if (LocalReducedMotion.current) {
        fadeOut()
    } else {
        fadeOut(animationSpec = WaTokens.Spring.Effects.spec()) +
            shrinkVertically(animationSpec = WaTokens.Spring.Effects.spec())
    }
