package com.alrerix.android.meeting

/** A button shown in the meeting room's bar. */
data class RoomButton(
  val icon: String,
  val label: String,
  val description: String,
  val look: ControlLook,
  val tag: String,
  /** Count shown on the button; 0 by default. */
  val badge: Int = 0,
  val onClick: () -> Unit,
)
