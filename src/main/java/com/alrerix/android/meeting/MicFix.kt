/*
 * Three plain constants with no fields or behaviour, in declaration order.
 */
package com.alrerix.android.meeting

enum class MicFix {
  RETRY,
  TURN_ON,
  SETTINGS,
}
