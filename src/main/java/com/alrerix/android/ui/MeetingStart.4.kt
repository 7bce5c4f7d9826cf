/*
 * Builds the first step of the meeting start flow, where each tap is sent upward as a string token
 * through one onAction callback and the caller decides what it does. KindStep reuses StepHeader
 * with back hidden, then adds two choice rows whose tokens share the "meeting-kind:" prefix.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// This file shows part of the meeting start screen: the step header with its
// optional back control, and the kind-of-meeting step with its two choices.

@Composable
private fun StepHeader(title: String, onAction: (String) -> Unit, showBack: Boolean = true) {
  // The 40dp minimum height keeps the row tall enough for the 36dp back target even beside a short
  // title.
  Row(
    modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // When false, no back icon is composed, so this header can never send "meeting-back".
    if (showBack) {
      TouchIcon(
        name = "arrow_back",
        contentDescription = t(L.Back),
        modifier = Modifier.touchArea(36.dp).testTag("meeting-step-back"),
        tint = LocalNotesPalette.current.text,
        size = 36,
        onClick = { onAction("meeting-back") },
      )
    }
    // weight(1f) gives the title the remaining width; its start padding applies only beside the
    // back icon, so a header without one sits flush.
    NText(
      title,
      20,
      weight = FontWeight.SemiBold,
      modifier = Modifier
        .weight(1f)
        .padding(start = if (showBack) WaTokens.Space.s6 else 0.dp)
        .semantics { heading() },
    )
  }
}

/**
 * As the first step, it hides back and sends one token per choice.
 */
@Composable
private fun KindStep(onAction: (String) -> Unit) {
  val palette = LocalNotesPalette.current
  Column(verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s4)) {
    StepHeader(et("Grabar reunión", "Record meeting"), onAction, showBack = false)
    NText(
      et("¿Cómo es la reunión?", "What kind of meeting is it?"),
      13,
      palette.ter,
    )
  }

  // These rows are emitted after the Column, not inside it, so the caller's layout positions them.
  CaptureChoiceRow(
    icon = "videocam",
    title = et("Virtual", "Virtual"),
    subtitle = et("Zoom y Meet se graban completos desde aquí.", "Zoom and Meet are recorded in full from here."),
    testTag = "meeting-virtual",
    tile = ChoiceTile.Accent,
    trailing = et("Zoom, Meet u otra app", "Zoom, Meet or another app"),
  ) { onAction("meeting-kind:virtual") }

  // Callers that parse the suffix must match the hyphenated "in-person" form.
  CaptureChoiceRow(
    icon = "groups",
    title = et("Presencial", "In person"),
    subtitle = et("Graba con el micrófono del teléfono.", "Records with the phone's microphone."),
    testTag = "meeting-in-person",
    tile = ChoiceTile.Warm,
    trailing = et("en la sala", "in the room"),
  ) { onAction("meeting-kind:in-person") }
}
