/*
 * PageCommands sends these names verbatim in "b", so renaming a constant changes the command.
 */
package com.alrerix.android.meeting

enum class PageControl {
  MUTE,
  VIDEO,
  CHAT,
  PARTICIPANTS,
  REACTIONS,
  CAPTIONS,
  SWITCH_CAMERA,
  INCOMING_VIDEO,
  DISCONNECT_AUDIO,
  JOIN_AUDIO,
  LEAVE,
  END_FOR_ALL,
  RAISE_HAND,
  LAYOUT,
  ADMIT,
}
