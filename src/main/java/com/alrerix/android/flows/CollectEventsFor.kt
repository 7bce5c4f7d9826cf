/*
 * Emits everything from the DAO's event stream for the key, or one empty list when the key is
 * null, suspending until that source completes.
 */
package com.alrerix.android.flows

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun collectEventsFor(
    collector: FlowCollector<List<FlowRow>>,
    key: String?,
    session: FlowsRepository.Session,
) {
    val flow =
        if (key == null) {
            flowOf(emptyList())
        } else {
            session.store.dao.observeEvents(key)
        }
    collector.emitAll(flow)
}
