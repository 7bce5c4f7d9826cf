/*
 * Clears CaptureMenuOrigin only when the capturing flag is false, so the origin survives an
 * ongoing capture.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

fun clearCaptureOriginIfNotCapturing(capturing: MutableState<Boolean>) {
    if (!capturing.value) CaptureMenuOrigin.clear()
}
