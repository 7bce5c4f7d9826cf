package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureAlerts
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.meeting.MeetingLive
import com.alrerix.android.meeting.VirtualMeeting
import com.alrerix.android.meeting.meetingTruth

/**
 * Estado de apertura de una reunión virtual. NO graba nada todavía:
 * sólo ofrece regresar a la reunión. La grabación arranca al entrar.
 */
@Composable
private fun VirtualMeetingWaiting(room: MeetingLive, action: (String) -> Unit) {
    // The palette is used only for the secondary colour of the waiting message below.
    val palette = LocalNotesPalette.current
    // The context is read here because lastMeetingName needs it when the meeting is not open.
    val context: Context = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .testTag("meeting-virtual-waiting"),
        verticalArrangement = Arrangement.Top,
    ) {
        // Si la reunión no está abierta, el nombre es el último guardado.
        val name = if (room.open) {
            CaptureService.meetingName(room.platform)
        } else {
            // With no keys, remember reads the saved name once and keeps it across recompositions
            // while the room stays closed, instead of reading it again on every redraw.
            remember { lastMeetingName(context) }
        }
        // The last argument is true only while recording is active and not paused, so a paused
        // recording never shows as live in the header.
        CaptureHeader(
            name,
            action,
            true,
            false,
            meetingTruth(room),
            room.recording && !room.paused,
        )
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This choice reads VirtualMeeting.open, not room.open, so the button and the header
            // name can follow different states.
            if (VirtualMeeting.open) {
                // Keyed on action, remember reuses the same click lambda until action changes, and
                // each click sends "meeting-room" to it.
                CaptureChoiceRow(
                    icon = "videocam",
                    title = et("Volver a la reunión", "Back to the meeting"),
                    detail = et(
                        "Sigue abierta dentro de Alrerix. Se graba al entrar.",
                        "It is still open inside Alrerix. Recording starts when you are in.",
                    ),
                    testTag = "meeting-back-to-room",
                    onClick = remember(action) { { action("meeting-room") } },
                )
            } else {
                // La reunión aún no está abierta: sólo se muestra el estado.
                NText(
                    text = et(
                        "Abriendo la reunión. No se graba ni se cobra hasta que entres.",
                        "Opening the meeting. Nothing is recorded or charged until you are in.",
                    ),
                    size = 14,
                    color = palette.sec,
                )
            }
        }
    }
}

/**
 * Aviso de grabación interrumpida por el micrófono, con la nota de que lo
 * grabado está a salvo en este teléfono. Con [alone] usa el texto de
 * [CaptureAlerts.paused].
 */
@Composable
fun interruptedByMic(alone: Boolean): String {
    // When alone, the full meeting pause alert for a silenced microphone is used; otherwise only
    // that reason's own message is used.
    val why = if (alone) {
        CaptureAlerts.paused(CaptureKind.MEETING, PauseReason.MICROPHONE_SILENCED, true)
    } else {
        PauseReason.MICROPHONE_SILENCED.message
    }
    // The result is the reason, then ". ", then the safe-on-phone note, so a reason "X" becomes
    // "X. What was recorded is safe on this phone." in English.
    return "$why. " + et(
        "Lo grabado está a salvo en este teléfono.",
        "What was recorded is safe on this phone.",
    )
}
