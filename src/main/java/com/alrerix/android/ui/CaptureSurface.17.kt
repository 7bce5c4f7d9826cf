/*
 * Draws the screen shown while capture is paused or was cut off. It has a header, the elapsed
 * time, a warning card when a call or a busy microphone paused the item, one card per process-died
 * item that is not trashed, battery advice and an offline notice. Every user choice goes out
 * through onAction as a string command: "resume" or "reconnect", or "open:", "delete:" and
 * "recover:" followed by the row id. The exit cause is looked up on the IO dispatcher and keyed to
 * the first interrupted virtual meeting, so it loads again only when that item changes.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.diagnostics.ExitCause
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun InterruptedSurface(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    onAction: (String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    // The first non-trashed virtual meeting whose pause is "PROCESS_DIED", or null if there is
    // none; null switches the header title and also disables the cause lookup and the battery
    // advice below.
    val interrupted = model.snapshot.items.firstOrNull {
        it.row.pause == "PROCESS_DIED" && !it.row.trashed && it.virtualMeeting()
    }
    // Starts as UNKNOWN and restarts only when the interrupted item's id changes; with no
    // interrupted item the producer returns at once, so the value stays UNKNOWN.
    val cause by produceState(
        initialValue = ExitCause.UNKNOWN,
        key1 = interrupted?.row?.id,
    ) {
        val candidate = interrupted ?: return@produceState
        val stamp = candidate.row.createdAt
        // The item's createdAt is the timestamp passed to exitCauseAt, and the lookup runs on
        // Dispatchers.IO so composition never waits on it.
        value = withContext(Dispatchers.IO) { exitCauseAt(context, stamp) }
    }
    Column(Modifier.fillMaxSize()) {
        // The remember has no keys, so lastMeetingName is read once while this branch stays
        // composed, not on every recomposition.
        CaptureHeader(
            title = if (interrupted == null) ct(C.Meeting) else remember { lastMeetingName(context) },
            onAction = onAction,
            true,
            false,
        )
        Box(
            Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A null item or row shows a duration of 0.
            TimeLabel(item?.row?.duration ?: 0L, 44, palette.ter)
        }
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null item yields null, which is not in the list, so the warning card appears only
            // for a pause of "CALL" or "MICROPHONE_SILENCED".
            if (item?.row?.pause in listOf("CALL", "MICROPHONE_SILENCED")) {
                // True selects the mic_off icon and the microphone text; any other pause that
                // reaches here is "CALL".
                val mic = item?.row?.pause == "MICROPHONE_SILENCED"
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .border(1.dp, palette.warn.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                        .background(palette.warn.copy(alpha = 0.06f))
                        .padding(14.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Symbol(if (mic) "mic_off" else "phone_in_talk", 20, palette.warn)
                            NText(
                                if (mic) {
                                    et("En pausa, el micrófono está ocupado", "Paused, the microphone is in use")
                                } else ct(C.Call),
                                size = 15,
                                weight = FontWeight.SemiBold,
                            )
                        }
                        NText(
                            if (mic) {
                                // Automatic only when the paused row is a MEETING, it is the
                                // service's current session, and the service resumes alone;
                                // otherwise the generic recording message is shown.
                                interruptedByMic(
                                    item?.row?.kind == "MEETING" &&
                                        model.service.sessionId == item?.row?.id &&
                                        model.service.resumesAlone,
                                )
                            } else ct(C.CallBody),
                            size = 14,
                            color = palette.sec,
                            lineHeight = 21f,
                        )
                        PrimaryButton(
                            title = ct(C.Resume),
                            icon = "play_arrow",
                            onClick = { onAction("resume") },
                            height = 48,
                        )
                    }
                }
            }
            // This is the same filter as the interrupted item without the virtual-meeting test, so
            // every process-died row gets a card. All virtual meeting cards share one cause, the
            // one loaded for the first of them.
            model.snapshot.items.filter { it.row.pause == "PROCESS_DIED" && !it.row.trashed }.forEach {
                if (it.virtualMeeting()) {
                    RecoveredMeetingCard(
                        item = it,
                        cause = cause,
                        onAction = onAction,
                    )
                } else {
                    NexusCard(padding = PaddingValues(14.dp), shape = RoundedCornerShape(16.dp)) {
                        interruptedCardContent(it, palette, onAction)
                    }
                }
            }
            // Both checks matter: cause is UNKNOWN unless an interrupted meeting exists and its
            // lookup returned ANDROID.
            if (interrupted != null && cause == ExitCause.ANDROID) {
                BatteryAdvice()
            }
            // Only the exact string "true" counts; a missing key or any other value hides the
            // notice.
            if (model.snapshot.settings["offline"] == "true") {
                NexusCard(padding = PaddingValues(14.dp), shape = RoundedCornerShape(16.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Symbol("wifi_off", 20, palette.ter)
                        NText(ct(C.Offline), 14, palette.sec, modifier = Modifier.weight(1f))
                        TextAction({ onAction("reconnect") }) {
                            NText(ct(C.Reconnect), 13, palette.primary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills the card for a process-died item: a virtual meeting gets the crash text and a recover
 * command, any other item gets its own title with open and discard commands.
 */
@Composable
private fun interruptedCardContent(
    item: CaptureItem,
    palette: NotesPalette,
    onAction: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Symbol("pause", 20, palette.warn)
            NText(if (item.virtualMeeting()) ct(C.MeetingInterrupted) else item.title, size = 15, color = com.alrerix.android.theme.NexusTokens.Plain, weight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
        }
        NText(
            if (item.virtualMeeting()) ct(C.MeetingCrashBody) else ct(C.InterruptedBody),
            size = 13, color = palette.sec, lineHeight = 19f,
        )
        if (item.virtualMeeting()) {
            PrimaryButton(
                title = ct(C.Recover),
                icon = "refresh",
                onClick = { onAction("recover:${item.row.id}") },
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both commands end with the row id after the colon, so the onAction handler must
                // split the prefix from the id.
                PrimaryButton(ct(C.Continue), "folder_open", { onAction("open:${item.row.id}") }, expand = false)
                SecondaryButton(ct(C.Discard), "delete", { onAction("delete:${item.row.id}") }, expand = false)
            }
        }
    }
}

/**
 * When automatic is false it returns em(C.GsmMoreRecording). Otherwise it returns a fixed
 * sentence, Spanish or English according to EditorState.spanish, saying the meeting will resume
 * when the microphone frees up.
 */
@Composable
fun interruptedByMic(automatic: Boolean): String {
    val spanish = EditorState.spanish
    if (!automatic) return em(C.GsmMoreRecording)
    return if (spanish) {
        "El micrófono se ocupó. Esta reunión continuará sola cuando se libere; también puedes pausarla."
    } else {
        "The microphone was busy. This meeting will continue alone when available, or you can pause it."
    }
}
