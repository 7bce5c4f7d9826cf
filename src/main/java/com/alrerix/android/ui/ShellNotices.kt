/*
 * Process-wide Compose state flags; any composable that reads one recomposes when it changes.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// App-wide observable notices about the bubble.
object ShellNotices {
  var bubbleMissing by mutableStateOf(false)
    /**
     * Only code inside this module can set this flag, while every other reader sees it read-only.
     */
    internal set
  var bubbleSetup by mutableStateOf<Int?>(null)

  var setupRevision by mutableIntStateOf(0)

  var bubbleHidden by mutableStateOf(false)
}
