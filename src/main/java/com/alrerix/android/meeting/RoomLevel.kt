/*
 * Three room levels, ordered FULL, MID, TEXT by declaration.
 */
package com.alrerix.android.meeting

enum class RoomLevel {
  FULL,
  MID,
  TEXT,
}
