/*
 * Saves chat text as a note through the repository under the view model's lock, returning the
 * saved result.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantRepository

import kotlinx.coroutines.sync.withLock

internal suspend inline fun AssistantViewModel.saveChatAsNote(chat: String): AssistantRepository.SavedChat =
    lock.withLock { requireNotNull(repository).saveAsNote(chat) }
