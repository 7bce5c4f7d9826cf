package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureServiceState
import kotlinx.coroutines.flow.first

/// Suspends until the capture service state no longer has a session
/// attached, and returns that state.
internal suspend fun awaitSessionCleared(): CaptureServiceState =
    CaptureService.state.first { it.sessionId == null }
