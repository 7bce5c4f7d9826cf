/*
 * Computes the bottom padding after the document from the keyboard inset.
 */
package com.alrerix.android.ui

/**
 * The room left below the document's end, so there is always space to tap
 * below the final piece of text. The room grows with the keyboard's bottom
 * inset so the final block can be lifted clear of it.
 */
object DocumentEnd {
  /**
   * The floor: room(50) = max(100, 74) = 100, so any inset under 76 dp yields 100.
   */
  const val MIN = 100f     // dp
  /**
   * Added above the inset: room(300) = max(100, 324) = 324.
   */
  const val OVER_INSET = 24f

  /** [bottomInset] is the bottom window-inset (IME) in dp. */
  fun room(bottomInset: Float): Float =
    maxOf(MIN, bottomInset + OVER_INSET)
}
