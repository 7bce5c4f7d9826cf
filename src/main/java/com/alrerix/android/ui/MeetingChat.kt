package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import com.alrerix.android.assistant.AssistantMeeting

/** Встреча, привязанная к чату. */
class MeetingChat(
    val key: String,
    val title: String,
    val status: (@Composable () -> Unit)? = null,
    val problem: (@Composable () -> Unit)? = null,
    val now: () -> AssistantMeeting,
)
