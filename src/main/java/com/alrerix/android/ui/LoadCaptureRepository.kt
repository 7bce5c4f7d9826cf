package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureUiRepository

/** Opens the capture UI repository. */
private suspend fun loadCaptureRepository(context: Context): CaptureUiRepository =
    CaptureUiRepository.open(context)
