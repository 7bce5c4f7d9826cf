/*
 * Data record of one operation's notice, whose attention flag is true for every reason except
 * None.
 */
package com.alrerix.android.ui

/** Notice state for one capture operation. */
data class CaptureNoticeView(
    val operationId: String,
    val title: String?,
    val kind: String?,
    val duration: Long,
    val reason: CaptureNoticeReason,
    val error: String? = null,
    val url: String? = null,
) {
    val attention: Boolean get() = reason != CaptureNoticeReason.None
}
