package com.alrerix.android.overlay

/** Screen size plus the top and bottom edges of the usable band. */
data class ScreenArea(
  val width: Int,
  val height: Int,
  val top: Int,
  val bottom: Int,
)
