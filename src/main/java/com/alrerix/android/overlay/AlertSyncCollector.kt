/*
 * Collects dictation alert emissions and syncs the bubble after each one. A non-null alert first
 * clears problemsHidden, while a null alert leaves it as it was.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.flow.FlowCollector

internal class AlertSyncCollector(private val host: CompanionBubble) : FlowCollector<DictationAlert?> {
    override suspend fun emit(value: DictationAlert?) {
        if (value != null) host.problemsHidden = false
        host.sync()
    }
}
