/*
 * Removes a lane's entries from the shared drag maps when the owning disposable effect leaves
 * composition.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

class LaneDisposeResult(private val drag: FlowBoardDrag, private val laneIndex: Int) :
  DisposableEffectResult {
  override fun dispose() {
    drag.lanes.remove(laneIndex)
    drag.lists.remove(laneIndex)
  }
}
