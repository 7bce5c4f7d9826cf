/*
 * Immutable snapshot of an id's playing flag, progress and speed, compared by value.
 */
package com.alrerix.android.overlay

data class ReadingState(
  val id: String,
  val playing: Boolean,
  val progress: Float,
  val speed: Float,
)
