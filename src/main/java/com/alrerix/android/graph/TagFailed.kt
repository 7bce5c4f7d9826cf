/*
 * Finds the first pending editor_tag operation for the tag that has a recorded error, or null when
 * none has failed.
 */
package com.alrerix.android.graph

import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.OutboxOperation

internal suspend fun tagFailed(store: LocalNotesStore, tagId: String): OutboxOperation? =
    store.dao.pending().firstOrNull { it.entityType == "editor_tag" && it.entityId == tagId && it.lastError != null }
