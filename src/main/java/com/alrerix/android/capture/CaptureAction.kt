/*
 * Defines a fixed set of capture action constants with no data or behaviour of their own.
 */
package com.alrerix.android.capture

enum class CaptureAction {
  RESUME, TRANSCRIBE, KEEP, RETRY, SIGN_IN, FREE_SPACE, GRANT_PERMISSION, IMPORT_AGAIN, CREDITS
}
