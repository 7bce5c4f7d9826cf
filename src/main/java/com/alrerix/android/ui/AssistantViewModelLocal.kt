/*
 * Runs an action while holding the view model's mutex, suspending until it is free.
 */
package com.alrerix.android.ui

import kotlinx.coroutines.sync.withLock

internal suspend inline fun AssistantViewModel.runLocked(action: () -> Unit) {
    lock.withLock { action() }
}
