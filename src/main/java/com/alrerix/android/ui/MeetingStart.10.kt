/*
 * Builds the option chips shown before a meeting starts and the wording for meeting readiness
 * checks. MeetingOptions defines its four chips once as a composable lambda and renders it inside
 * either a scrolling Row or a wrapping FlowRow, both tagged "meeting-options". Three chips pass a
 * fixed key to the caller's action callback, while the summary chip flips state.summary itself.
 * checkTitle and checkShort map every MeetingChecks.Check to a Spanish and English pair passed to
 * et, and the title fills in a minute count taken from the phone figures.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.meeting.MeetingChecks

@Composable
private fun MeetingOptions(
    state: CaptureViewState,
    action: (String) -> Unit,
    compact: Boolean,
) {
    // Each chip's click handler is remembered against its key (action, or state for the summary
    // chip), so a recomposition with the same key reuses the same lambda. Only the summary chip
    // changes state directly instead of calling action.
    val content: @Composable () -> Unit = {
        MeetingChip(
            "download",
            et("Guardar en", "Save in"),
            when {
                // Destination is tested before folder, so when both are set the chip shows the
                // this-note text rather than folder.
                state.destination != null -> ct(C.ThisNote)
                state.folder != null -> et("Carpeta", "Folder")
                else -> ct(C.NewNote)
            },
            "meeting-opt-destination",
            onClick = remember(action) { { action("destination") } },
        )
        MeetingChip(
            "language",
            et("Idioma", "Language"),
            state.language?.let { spokenLanguageName(it) } ?: ct(C.Detect),
            "meeting-opt-language",
            onClick = remember(action) { { action("language") } },
        )
        MeetingChip(
            "translate",
            et("Traducir", "Translate"),
            state.target?.let { languageName(it) } ?: ct(C.No),
            "meeting-opt-target",
            onClick = remember(action) { { action("target") } },
        )
        MeetingChip(
            "summarize",
            et("Resumen", "Summary"),
            ct(if (state.summary) C.Yes else C.No),
            "meeting-opt-summary",
            onClick = remember(state) { { state.summary = !state.summary } },
        )
    }
    // Compact layouts keep the chips in one scrolling row; otherwise they wrap.
    if (compact) {
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("meeting-options"),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
            verticalAlignment = Alignment.Top,
        ) { content() }
    } else {
        // Zero vertical spacing keeps wrapped chip lines stacked flush, while the horizontal
        // spacing matches the compact row.
        FlowRow(
            Modifier
                .fillMaxWidth()
                .testTag("meeting-options"),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) { content() }
    }
}

/** Title for a meeting readiness check. */
@Composable
private fun checkTitle(check: MeetingChecks.Check, phone: MeetingChecks.Phone): String =
    when (check) {
        MeetingChecks.Check.SMALL_WINDOW_OFF ->
            et("El recuadro está apagado", "The small window is off")
        MeetingChecks.Check.BATTERY_LIMITED ->
            et("Alrerix tiene ahorro de batería", "Alrerix has battery saving")
        MeetingChecks.Check.NOTIFICATIONS_OFF ->
            et("Las notificaciones están apagadas", "Notifications are off")
        MeetingChecks.Check.POWER_SAVER ->
            et("Tienes el ahorro de energía activado", "Power saving is on")
        // A null creditMinutes is shown as 0, and toInt truncates, so 7.9 minutes reads as about
        // 7.
        MeetingChecks.Check.LOW_CREDITS ->
            et(
                "Créditos para unos {0} minutos",
                "Credits for about {0} minutes",
                (phone.creditMinutes ?: 0.0).toInt(),
            )
        // Unlike creditMinutes, spaceMinutes is read without a null fallback before being
        // converted with toInt.
        MeetingChecks.Check.LOW_SPACE ->
            et(
                "Espacio para unos {0} minutos",
                "Space for about {0} minutes",
                phone.spaceMinutes.toInt(),
            )
    }

/** Short name of a meeting readiness check. */
@Composable
private fun checkShort(check: MeetingChecks.Check): String =
    when (check) {
        // This when, like the one in checkTitle, is an exhaustive expression over the enum. Adding
        // a Check constant therefore stops compilation until both functions get a branch for it.
        MeetingChecks.Check.SMALL_WINDOW_OFF -> et("el recuadro", "the small window")
        MeetingChecks.Check.BATTERY_LIMITED -> et("el ahorro de batería", "battery saving")
        MeetingChecks.Check.NOTIFICATIONS_OFF -> et("las notificaciones", "notifications")
        MeetingChecks.Check.POWER_SAVER -> et("el ahorro de energía", "power saving")
        MeetingChecks.Check.LOW_CREDITS -> et("los créditos", "credits")
        MeetingChecks.Check.LOW_SPACE -> et("el espacio", "storage")
    }
