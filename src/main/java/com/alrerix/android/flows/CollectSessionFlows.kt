/*
 * Streams a session's Flows tables into the view model's published state while its load generation
 * stays current. Five dao streams are combined, with rules switched by focus. The upstream runs on
 * IO and is conflated, so a slow collector only sees the newest combination.
 */
package com.alrerix.android.flows

import com.alrerix.android.flows.FlowsRepository.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn

/** Publishes the session's observed Flows data while [current] is still the active generation. */
internal suspend fun FlowsViewModel.collectSessionFlows(
    session: Session,
    current: Long,
) {
    combine(
        session.store.dao.observe(),
        focus.flatMapLatest { focus ->
            if (focus.isNullOrBlank()) {
                // A null or blank focus shows every rule and no project rules, and flatMapLatest
                // drops the previous rule streams whenever focus changes.
                combine(
                    session.store.dao.observeRules(),
                    flowOf(emptyList<FlowRule>()),
                ) { rules, projectRules -> rules to projectRules }
            } else {
                // A focus such as "abc" reads rules for "abc" plus those stored under
                // "project:abc".
                combine(
                    session.store.dao.observeRulesFor(focus),
                    session.store.dao.observeRulesFor("project:$focus"),
                ) { rules, projectRules -> rules to projectRules }
            }
        },
        session.store.dao.observeMetrics(),
        session.store.dao.observePreferences(),
        session.store.dao.observeOperations(),
    ) { flows, ruleLists, metrics, preferences, operations ->
        Triple(flows, ruleLists, Triple(metrics, preferences, operations))
    }
        .flowOn(Dispatchers.IO)
        .conflate()
        .collect { (flows, ruleLists, tables) ->
            val (rules, projectRules) = ruleLists
            val (metrics, preferences, operations) = tables
            // Emissions from a superseded open are skipped, not cancelled, so older collectors
            // cannot overwrite newer state.
            if (generation != current) return@collect
            val active = this.session ?: return@collect
            // Rules from both lists are merged and ordered by position, and missing preferences
            // fall back to a default projection.
            latest = latest.copy(
                workflows = flows.sortedBy(TranscriptionFlow::position),
                rules = (rules + projectRules).sortedBy(FlowRule::position),
                ruleCount = active.store.ruleCount(),
                metrics = metrics?.toProjection(),
                preferences = preferences?.toProjection()
                    ?: FlowPreferencesProjection(true, 0, 0),
                queue = readQueueSummary(operations, active.store.scope),
                ready = true,
                error = null,
            )
            loadIssue = null
            publish()
        }
}
