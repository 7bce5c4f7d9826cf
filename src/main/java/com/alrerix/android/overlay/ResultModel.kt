package com.alrerix.android.overlay

/** What the companion's result card shows. */
data class ResultModel(
  val title: String,
  val translator: Boolean,
  val mode: String?,
  val detected: String?,
  val target: String?,
  val result: String?,
  val working: Boolean,
  val error: String?,
  val canReplace: Boolean,
  val explanation: String?,
)
