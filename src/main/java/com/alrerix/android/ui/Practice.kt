/*
 * Tracks a tutorial script's position in a Compose MutableIntState, so readers recompose when it
 * changes. Steps move forward only through pass on the current index and back only through
 * restart.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableIntState

/** A scripted run of [count] steps: [at] is the step on screen and [on] tells
 * whether a given step is the current one. */
class Practice(val count: Int, private val step: MutableIntState) {
  val at get() = step.intValue
  /**
   * True once pass(count - 1) has run.
   */
  val done get() = at >= count
  fun on(index: Int) = at == index
  /** The step is done: passing a step out of turn does nothing, so a double tap
   * never skips a step. */
  fun pass(index: Int) {
    if (step.intValue == index) step.intValue = index + 1
  }
  /** Goes back to [index] if the script has moved past it; finished scripts stay
   * finished. */
  fun restart(index: Int) {
    if (!done && step.intValue > index) step.intValue = index
  }
}
