/*
 * Reports whether the capture repository is active by delegating to its active call.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

fun isActive(repo: CaptureUiRepository): Boolean = repo.active()
