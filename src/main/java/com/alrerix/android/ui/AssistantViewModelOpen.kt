/*
 * Applies each snapshot the repository emits in turn, failing at once when repository is null.
 */
package com.alrerix.android.ui

import kotlinx.coroutines.flow.collect

internal suspend inline fun AssistantViewModel.collectSnapshots() {
    requireNotNull(repository).snapshot.collect { applySnapshot(it) }
}
