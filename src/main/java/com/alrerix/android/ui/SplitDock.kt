/*
 * One bar slot shared by many callers: the latest show wins, and an identity check in hide keeps a
 * stale owner from clearing a newer bar.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/* Holds one shared bar and the owner that put it up. */
class SplitDock {
  var owner by mutableStateOf<Any?>(null)
    private set

  var bar by mutableStateOf<(@Composable () -> Unit)?>(null)
    private set

  /**
   * Replaces any current bar and owner, and does not notify the previous owner.
   */
  fun show(owner: Any, bar: @Composable () -> Unit) {
    this.owner = owner
    this.bar = bar
  }

  /// Clears the bar only if the given owner is the one that showed it.
  fun hide(owner: Any) {
    if (this.owner === owner) {
      this.owner = null
      this.bar = null
    }
  }
}
