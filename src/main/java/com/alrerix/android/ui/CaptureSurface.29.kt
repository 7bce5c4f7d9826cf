/*
 * Helpers and composables for recording rows on the capture screen and for the screen-translation
 * surface. Row actions are encoded as "verb:id" strings and sent through one onAction callback.
 * Status labels and colors are derived from the row's pause and state fields, and day labels are
 * formatted in the system time zone.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.cancelledKept
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * The row id after the colon tells the single action handler which recording the verb applies to.
 */
private fun recordingListen(action: (String) -> Unit, item: CaptureItem) = action("listen:${item.row.id}")
private fun recordingRecover(action: (String) -> Unit, item: CaptureItem) = action("recover:${item.row.id}")
/**
 * Null parts are dropped before joining with " · ", so one part shows alone, and the text is empty
 * when both are null.
 */
@Composable private fun ColumnScope.retentionLine(consequence: String?, justTranscribed: String?, color: Color, item: CaptureItem) { NText(listOfNotNull(consequence, justTranscribed).joinToString(" · "), 13, color, modifier = Modifier.testTag("recording-retention-${item.row.id}")) }
/**
 * The trash check comes first, so a trashed recording always gets restore-audio even when it has a
 * text result.
 */
private fun openOrContinue(action: (String) -> Unit, state: CaptureViewState, item: CaptureItem, textResult: Boolean) = action(if (state.trash) "restore-audio:${item.row.id}" else if (textResult) "open:${item.row.id}" else "continue:${item.row.id}")
private fun recordingOptions(action: (String) -> Unit, item: CaptureItem) = action("recording-options:${item.row.id}")
@Composable private fun cancelledDay(updatedAt: Long): String = java.time.format.DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()).format(java.time.Instant.ofEpochMilli(updatedAt).atZone(ZoneId.systemDefault()))
/**
 * The first matching branch wins. With pause PROCESS_DIED and state ERROR, the failed branch is
 * reached before the recovered one, so working false gives Failed in the error color.
 */
@Composable private fun recordingStatus(item: CaptureItem, working: Boolean): Pair<String, Color> {
  val p = LocalNotesPalette.current
  // Only a cancelled MEETING that cancelledKept accepts shows as untranscribed. Every other
  // cancelled row falls to the next branch.
  return if (item.row.pause == "CANCELLED" && item.row.kind == "MEETING" && cancelledKept(item.row)) ct(C.StateUntranscribed) to p.warn
  else if (item.row.pause == "CANCELLED") ct(C.StateCancelled) to p.ter
  else if (item.row.state == "COMPLETED" && item.row.pause == "PROCESS_DIED") ct(C.StateRecovered) to p.ok
  else if (item.row.state == "COMPLETED") ct(C.StateTranscribed) to p.ok
  else if (working) ct(C.StateWorking) to p.primary
  else if (item.row.state == "ERROR") ct(C.StateFailed) to p.err
  else if (item.row.pause == "PROCESS_DIED") ct(C.StateRecovered) to p.warn
  else ct(C.StateUntranscribed) to p.warn
}
@Composable private fun recordingDay(updatedAt: Long): String {
  // Today is taken in the same zone as the timestamp, so the day comparisons flip at local
  // midnight.
  val zone = ZoneId.systemDefault(); val at = Instant.ofEpochMilli(updatedAt).atZone(zone); val today = LocalDate.now(zone); val day = at.toLocalDate()
  return when {
    day == today -> et("hoy", "today")
    day == today.minusDays(1) -> et("ayer", "yesterday")
    else -> java.time.format.DateTimeFormatter.ofPattern("d MMM", LocalConfiguration.current.locales[0]).format(at)
  }
}
@Composable private fun ScreenTranslationSurface(state: CaptureViewState, onAction: (String) -> Unit) {
  val p = LocalNotesPalette.current
  Box(Modifier.fillMaxSize().background(p.canvas)) {
    // The border sits between two paddings, so it is inset 20dp/70dp from the screen and the
    // content is inset 14dp/12dp inside it.
    Column(Modifier.padding(horizontal = 20.dp, vertical = 70.dp).border(2.dp, p.primary, Radius.card).padding(horizontal = 14.dp, vertical = 12.dp)) { NText(ct(C.ScreenPending), 15, lineHeight = 23.25f); CaptureRowOption("photo_size_select_large", C.Region, subtitleLabel = C.ScreenPending) }
    // The result card is aligned to the bottom center, above the bordered region prompt in the
    // same Box.
    NexusCard(Modifier.align(Alignment.BottomCenter).padding(horizontal = 12.dp, vertical = 20.dp), PaddingValues(14.dp, 12.dp), RoundedCornerShape(20.dp)) {
      screenTranslationContent(p, state, onAction) // Result content renders in the bottom overlay.
    }
  }
}
