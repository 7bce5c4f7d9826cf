/*
 * A plain enum with no fields or methods; each constant names one choice.
 */
package com.alrerix.android.overlay

// Actions the companion overlay can offer.
enum class CompanionAction {
  COPY, INSERT, RETRY, OPEN_APP, STOP, CHECK_FIELD, CONFIRM_SILENT,
  OPEN_RECORDINGS, CREDITS, NOT_STARTED,
}
