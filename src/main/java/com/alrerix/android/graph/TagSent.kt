/*
 * Waits until no error-free editor_tag operation for the tag is pending and returns that pending
 * list; failed operations can stay in it without blocking the wait.
 */
package com.alrerix.android.graph

import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.OutboxOperation
import kotlinx.coroutines.flow.first

internal suspend fun tagSent(store: LocalNotesStore, tagId: String): List<OutboxOperation> =
    // first{} suspends on the observePending() Flow until no unsent tag op
    // is left; it throws NoSuchElementException if the Flow completes first.
    store.dao.observePending().first { tagSentCheck(it, tagId) }
