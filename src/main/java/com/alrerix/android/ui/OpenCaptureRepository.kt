/*
 * Suspends while CaptureUiRepository.open builds the repository for this context.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun openCaptureRepository(context: Context): CaptureUiRepository =
    CaptureUiRepository.open(context)
