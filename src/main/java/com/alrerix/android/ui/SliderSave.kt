/*
 * Callers set moved while dragging, then call commit on release with the current value.
 */
package com.alrerix.android.ui

// Commits a slider release at most once per move, and only when the value differs from
// the last committed one — so tapping the thumb without dragging saves nothing.
internal class SliderSave(saved: Float) {
  var saved = saved
  var moved = false

  fun commit(now: Float, finished: () -> Unit) {
    if (!moved) return
    // The flag is cleared before comparing values, so a drag from 0.5 that ends back at 0.5 uses
    // up the move without saving.
    moved = false
    if (now == saved) return
    saved = now
    finished()
  }
}
