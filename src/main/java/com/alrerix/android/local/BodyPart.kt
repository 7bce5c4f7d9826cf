/*
 * Holds one indexed text part of a body within an account scope.
 */
package com.alrerix.android.local

data class BodyPart(
  val scope: AccountScope,
  val bodyRef: String,
  val partIndex: Int,
  val text: String,
)
