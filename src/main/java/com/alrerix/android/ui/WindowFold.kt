/*
 * Holds a start and an end position, both measured in Dp.
 */
package com.alrerix.android.ui

import androidx.compose.ui.unit.Dp

data class WindowFold(
  val start: Dp,
  val end: Dp,
)
