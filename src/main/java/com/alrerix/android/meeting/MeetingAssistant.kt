/*
 * Builds the full-screen meeting assistant. MeetingAssistantSheet wraps AssistantSheet in a box
 * with safe-drawing padding and passes it a MeetingChat from rememberMeetingChat. That chat is
 * remembered per link: it reads the capture state once to fix its key and its start-time label.
 * Its status and notice slots are composables that keep collecting MeetingBus and CaptureService
 * state on their own, so the header stays live without the chat being rebuilt. WORKS_UNDER_AI
 * lists the room notices that can be handled while the assistant stays open.
 */
package com.alrerix.android.meeting

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.assistant.AssistantMeeting
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.ui.AssistantSheet
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.MeetingChat
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import java.text.DateFormat
import java.util.Date

/** Avisos de la sala que se atienden sin cerrar antes el asistente. */
private val WORKS_UNDER_AI = setOf(
  RoomNotice.CALOR,
  RoomNotice.DATOS,
  RoomNotice.CORTES,
  RoomNotice.CODIGO_ENTRADA,
  RoomNotice.CONEXION,
  RoomNotice.SIN_TEXTO,
)

/**
 * La hoja del asistente sobre la reunión: a pantalla completa, con el chat de la reunión y el salto
 * a la nota que se abre desde él.
 */
@Composable
fun MeetingAssistantSheet(
  link: MeetingLink,
  onDismiss: () -> Unit,
  openNote: (String) -> Unit,
  now: (() -> AssistantMeeting)? = null,
  notice: (@Composable () -> Unit)? = null,
) {
  val palette = LocalNotesPalette.current
  Box(
    Modifier
      .fillMaxSize()
      .background(palette.raised)
      .safeDrawingPadding()
      .testTag("meeting-assistant"),
  ) {
    // The chat is built inside the box, so it shares the sheet's composition and is rebuilt only
    // when the link changes.
    val chat = rememberMeetingChat(link, now, notice)
    AssistantSheet(
      null,
      title = chat.title,
      subtitle = "",
      onDismiss = onDismiss,
      meetingChat = chat,
      onOpenNote = openNote,
    )
  }
}

/**
 * El chat de la reunión, recordado por enlace: su llave, el rótulo con la plataforma y la hora de
 * inicio, el estado en la cabecera, el aviso (o el problema vigente) y la reunión que ve el asistente.
 */
@Composable
fun rememberMeetingChat(
  link: MeetingLink,
  now: (() -> AssistantMeeting)?,
  notice: (@Composable () -> Unit)?,
): MeetingChat {
  val context = LocalContext.current
  // The chat is remembered only by link, so the notice slot reads this updated state; without it,
  // the notice passed on first composition would be kept for good.
  val currentNotice by rememberUpdatedState(notice)
  return remember(link) {
    // Capture state is read once here, not collected, so the key and label stay fixed for the life
    // of this chat.
    val held = CaptureService.state.value
    val sessionId = held.sessionId
    // El rótulo nombra cuándo empezó esto, no cuándo se abre esta hoja.
    val startedAt = System.currentTimeMillis() - (if (sessionId != null) held.elapsed else 0L)
    val begun = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(startedAt))
    // Any platform other than ZOOM is labelled Meet.
    val place = if (link.platform == MeetingPlatform.ZOOM) "Zoom" else "Meet"
    // The last slot calls the injected now supplier when one is given, and otherwise
    // MeetingForAssistant.now(context), each time it runs.
    MeetingChat(
      MeetingForAssistant.key(link, sessionId),
      "$place · $begun",
      { MeetingStatus() },
      {
        val shown = currentNotice
        if (shown != null) {
          shown()
        } else {
          // With no notice, the current problem is shown instead; MeetingProblem draws nothing
          // when there is no problem.
          MeetingProblem()
        }
      },
      { now?.invoke() ?: MeetingForAssistant.now(context) ?: MeetingForAssistant.of(link, MeetingBus.liveText.value, null, sessionId) },
    )
  }
}

/** Si la acción es un aviso que no se atiende con el asistente abierto. */
fun closesAiFirst(action: RoomAct): Boolean =
  action is RoomAct.NoticeAction && action.notice !in WORKS_UNDER_AI

/**
 * El estado de la reunión, leve: punto y tiempo. El punto avisa si hay un problema, es rojo mientras
 * se graba y gris si no; en pausa se muestra el símbolo de pausa.
 */
@Composable
fun MeetingStatus() {
  val live by MeetingBus.state.collectAsState()
  val held by CaptureService.state.collectAsState()
  val palette = LocalNotesPalette.current
  // Recording alone is not enough: a paused recording does not turn the dot red.
  val tallying = live.recording && !live.paused
  // This uses the same rule as the label: with no session the clock shows zero elapsed rather than
  // a stale value.
  val clock = CaptureService.clock(if (held.sessionId != null) held.elapsed else 0L)
  Row(
    Modifier
      .semantics(mergeDescendants = true) {
        // Descendants are merged, so accessibility reads the meeting state and the clock as one
        // phrase.
        contentDescription = "${meetingTruth(live)} · $clock"
      }
      .testTag("assistant-meeting-status"),
    horizontalArrangement = Arrangement.spacedBy(5.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Pause replaces the dot entirely, so the problem colour is not shown while paused.
    if (live.paused) {
      Symbol("pause", 13, palette.ter, filled = true)
    } else {
      Box(
        Modifier
          .size(7.dp)
          .clip(CircleShape)
          .background(
            when {
              // The branch order matters: a problem takes precedence over the red recording
              // colour.
              live.problem != null -> palette.warn
              tallying -> palette.err
              else -> palette.ter
            },
          ),
      )
    }
    NText(clock, size = 12, color = palette.ter, maxLines = 1, numbers = true)
  }
}

/** El problema vigente de la reunión en su línea, si hay uno: en rojo si es un error, si no como aviso. */
@Composable
fun MeetingProblem() {
  val live by MeetingBus.state.collectAsState()
  // With no problem the composable returns early and takes no space.
  val problem = live.problem ?: return
  val palette = LocalNotesPalette.current
  // One tone is chosen and shared by the icon and the text, so the two always match.
  val tone = if (live.problemIsError) palette.err else palette.warn
  Row(
    Modifier
      .fillMaxWidth()
      .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
      .testTag("assistant-meeting-problem"),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Symbol(if (live.problemIsError) "error" else "warning", size = 18, color = tone)
    NText(problem, size = 13, color = tone, maxLines = 2)
  }
}

/** Si el teclado en pantalla está abierto. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun keyboardOpen(): Boolean = WindowInsets.isImeVisible
