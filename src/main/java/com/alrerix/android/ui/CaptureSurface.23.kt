/*
 * Draws one row of dictation controls: a cancel icon, a status strip, a translation-target chip,
 * an optional resume icon and a finish button. Every control reports through the single action
 * callback with a string key ("cancel", "target", "resume" or "finish"), except the strip, which
 * calls onOpen. The state flags only change what is shown and announced; this code keeps no state
 * of its own.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DictationControls(
  duration: Long,
  running: Boolean,
  paused: Boolean,
  target: String?,
  action: (String) -> Unit,
  resume: Boolean = true,
  onOpen: (() -> Unit)?,
) {
  val p = LocalNotesPalette.current
  // running is checked first, so running=true with paused=true still gives the C.Saving text.
  val status = ct(if (running) C.Saving else if (paused) C.Paused else C.Saved)
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
    TouchIcon("close", ct(C.Cancel) + ". " + ct(C.CancelSafe), tint = p.sec, size = 22) { action("cancel") }
    // The strip takes the width left over from its siblings. It is clickable only when onOpen is
    // non-null, and it merges its children into one node that is announced as the time followed by
    // the status.
    Row(
      Modifier.weight(1f).heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp))
        .then(if (onOpen == null) Modifier else Modifier.clickable(onClickLabel = ct(C.Open)) { onOpen() })
        .semantics(mergeDescendants = true) { contentDescription = "${captureTime(duration)}. $status" },
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The dot uses p.ter while paused and p.err otherwise, including when neither flag is set.
      Box(Modifier.size(8.dp).clip(CircleShape).background(if (paused) p.ter else p.err))
      NText(captureTime(duration), 14, maxLines = 1, tabular = true)
      // The waveform fills the strip's spare width and is clipped, so it cannot push the save
      // symbol out of view.
      Box(Modifier.weight(1f).clipToBounds(), contentAlignment = Alignment.TopStart) {
        CaptureWaveform(running, 14)
      }
      Symbol("save", 15, p.ok)
    }
    val targetLabel = if (target == null) ct(C.Language) else ct(C.ToLanguage, languageName(target))
    Row(
      Modifier
        .heightIn(min = 48.dp)
        .clickable(onClickLabel = targetLabel) { action("target") }
        .semantics(mergeDescendants = true) {
          contentDescription = targetLabel
          role = Role.Button
        },
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The chip gets 10dp padding when it also shows the uppercase target code, and 6dp when it
      // shows the icon alone.
      Row(
        Modifier.height(32.dp).clip(CircleShape).background(if (target != null) p.tint2 else p.alt)
          .padding(horizontal = if (target != null) 10.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
      ) {
        Symbol("translate", 18, if (target != null) p.primary else p.sec)
        if (target != null) NText(target.uppercase(), 12, p.primary, FontWeight.SemiBold, maxLines = 1)
      }
    }
    // Shown only when both paused and resume are true; resume defaults to true, so a caller must
    // pass false to hide it.
    if (paused && resume) TouchIcon("play_arrow", ct(C.Resume), tint = p.primary, size = 22) { action("resume") }
    PrimaryButton(ct(C.Finish), "stop", { action("finish") }, height = 44)
  }
}
