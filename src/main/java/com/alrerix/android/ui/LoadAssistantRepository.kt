package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.assistant.AssistantRepository

/** Opens the assistant repository for the current account. */
private suspend fun loadAssistantRepository(context: Context): AssistantRepository =
    AssistantRepository.account(context)
