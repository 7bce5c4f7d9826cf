/*
 * Pairs a message with the CaptureAction offered for a capture problem.
 */
package com.alrerix.android.capture

data class CaptureIssue(val message: String, val action: CaptureAction)
