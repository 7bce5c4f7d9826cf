package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantSnapshot
import com.alrerix.android.capture.CaptureUiSnapshot

/** Pairs the latest capture snapshot with the latest assistant snapshot. */
internal suspend fun combineSnapshots(
    capture: CaptureUiSnapshot,
    assistant: AssistantSnapshot,
): Pair<CaptureUiSnapshot, AssistantSnapshot> = capture to assistant
