/*
 * Declares a private composable that takes a capture item, view state, action and field-change
 * callbacks, plus optional live text and service state, then reads the notes palette and opens a
 * full-size box.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.CaptureServiceState

// Lays out the meeting content in a full-size BoxWithConstraints, using the current notes palette.
@Composable
private fun MeetingSurface(
  item: CaptureItem,
  state: CaptureViewState,
  action: (String) -> Unit,
  change: (String, String) -> Unit,
  live: String = "",
  service: CaptureServiceState = CaptureServiceState(),
) {
  // Reading a CompositionLocal ties this composable to the nearest provider, so it recomposes when
  // that palette changes.
  val palette = LocalNotesPalette.current

  // BoxWithConstraints gives its content lambda the incoming maxWidth and maxHeight, so children
  // can pick layouts by available size.
  BoxWithConstraints(Modifier.fillMaxSize()) {
  }
}
