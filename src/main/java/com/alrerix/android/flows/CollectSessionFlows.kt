/*
 * Streams a session's Flows tables into the view model's published state while its load generation
 * stays current. Five dao streams are combined, with the focused flow's children switched by focus.
 * The upstream runs on IO and is conflated, so a slow collector only sees the newest combination.
 */
package com.alrerix.android.flows

import com.alrerix.android.flows.FlowsRepository.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Publishes the session's observed Flows data while [current] is still the active generation. */
internal suspend fun FlowsViewModel.collectSessionFlows(
    session: Session,
    current: Long,
) {
    combine(
        session.store.dao.observe(),
        // The focused flow's live children; a null focus observes none, and flatMapLatest drops
        // the previous flow's stream whenever focus changes.
        focus.flatMapLatest { focus -> flow { collectEventsFor(this, focus?.takeIf { it.isNotBlank() }, session) } },
        session.store.dao.observeMetrics(),
        session.store.dao.observePreferences(),
        session.store.dao.observeOperations(),
    ) { cards, files, metrics, preferences, operations ->
        combineFlowsModel(cards, files, metrics, preferences, operations)
    }
        .flowOn(Dispatchers.IO)
        .conflate()
        // Emissions from a superseded open are skipped, not cancelled, so older collectors cannot
        // overwrite newer state.
        .collect(FlowsModelCollector(current, this))
}

/** Opens the account's Flows session and keeps its data published until the caller is cancelled. */
internal suspend fun observeStore(current: Long, viewModel: FlowsViewModel) = coroutineScope {
    viewModel.openFlows(this, current)
}
