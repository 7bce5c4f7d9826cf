/*
 * Immutable record of one clip's sequence number, text, device and creation time.
 */
package com.alrerix.android.overlay

data class RemoteClip(
  val seq: Long,
  val text: String,
  val device: String,
  val deviceId: String,
  val createdAt: Long,
)
