/*
 * True when no error-free editor_tag operation for tagId remains; operations with an error are
 * ignored.
 */
package com.alrerix.android.graph

import com.alrerix.android.local.OutboxOperation

internal suspend fun tagSentCheck(list: List<OutboxOperation>, tagId: String): Boolean =
    list.none { it.entityType == "editor_tag" && it.entityId == tagId && it.lastError == null }
