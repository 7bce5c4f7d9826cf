/*
 * Builds the flows screen model from the observed data. Acknowledged outbox operations are dropped
 * first. The remaining operations are split into a pending count and rejection entries. Each
 * rejection gets a count from its discard plan and, for creations, the names of other entities
 * that discarding it would remove.
 */
package com.alrerix.android.flows

import com.alrerix.android.local.OutboxOperation
import org.json.JSONObject

// Derives the screen model from the observed rows, preferences and outbox operations.
internal fun combineFlowsModel(
    cards: List<FlowRow>,
    files: List<FlowRow>,
    metrics: List<FlowMetricRow>,
    preferences: List<FlowPreference>,
    ops: List<OutboxOperation>,
): FlowsModel {
    // Every state except acknowledged stays here, including rejected, needs_resolution and
    // auth_required.
    val pending = ops.filter { it.state != "acknowledged" }
    val rejectedStates = setOf("rejected", "needs_resolution")
    // Keys are built as type:id, so a row with type T and id 7 maps "T:7" to its name. Only cards
    // are keyed, so file dependents fall back to payload text.
    val cardNames =
        cards.associate { "${it.type}:${it.id}" to FlowRecord(it.id, it.type, it.json).name }
    val allRecords =
        (cards + files).map {
            FlowRecord(
                it.id,
                it.type,
                it.json,
            )
        }

    // Display names of the other entities that would be discarded together with a rejected creation.
    fun dependents(
        pending: List<OutboxOperation>,
        cardNames: Map<String, String>,
        operation: OutboxOperation,
    ): List<String> =
        FlowsStore.discardPlan(pending, operation.operationId)
            .filterNot { it.entityType == operation.entityType && it.entityId == operation.entityId }
            .distinctBy { it.entityType to it.entityId }
            .map { dependent ->
                cardNames["${dependent.entityType}:${dependent.entityId}"]?.takeIf { it.isNotBlank() }
                    ?: run {
                        // Tries name, then title, then note, and uses a localized placeholder when
                        // all of them are blank.
                        val payload = JSONObject(dependent.payload)
                        payload.text("name")
                            .ifBlank { payload.text("title").ifBlank { payload.text("note") } }
                            .ifBlank { tr("un elemento sin nombre", "an unnamed item") }
                    }
            }

    // The pending count includes auth_required operations but leaves out rejected and
    // needs_resolution ones.
    return FlowsModel(
        rows = allRecords,
        preferences = preferences.associate { it.id to it.json },
        pending = pending.count { it.state !in rejectedStates },
        rejected =
            pending
                .filter { it.state in rejectedStates }
                .map { operation ->
                    FlowRejection(
                        operationId = operation.operationId,
                        type = operation.entityType,
                        id = operation.entityId,
                        command = operation.command,
                        payload = operation.payload,
                        reason = operation.lastError.orEmpty(),
                        uncertain = operation.state == "needs_resolution",
                        later =
                            FlowsStore.discardPlan(
                                pending,
                                operation.operationId,
                            ).count {
                                // Counts only the other operations on the same entity. For a plan
                                // of op1 create X, op2 update X and op3 create Y, rejecting op1
                                // gives 1.
                                it.operationId != operation.operationId &&
                                    it.entityType == operation.entityType &&
                                    it.entityId == operation.entityId
                            },
                        dependents =
                            if (operation.command in
                               FlowsStore.CREATIONS
                            ) {
                                // Other entities are listed only for creation commands, since only
                                // those have dependents outside their own entity here.
                                dependents(pending, cardNames, operation)
                            } else {
                                emptyList()
                            },
                    )
                },
        metrics = metrics.map(FlowMetricCard::of),
        authRequired = pending.any { it.state == "auth_required" },
    )
}
