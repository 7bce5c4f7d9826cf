/*
 * Holds one immutable snapshot of synced records and preferences, and builds lookup indexes over
 * them lazily, so each index is computed at most once per model value and then shared by the query
 * methods. Card and flow queries look a record up under both its row id and its server `_id`,
 * joining the two index hits when they differ. A `copy()` gives a new instance whose indexes are
 * rebuilt on first use, so an index always matches its own rows.
 */
package com.alrerix.android.flows

import org.json.JSONObject

/** All synced rows plus preferences, with indexes built lazily per model value. */
data class FlowsModel(
    val rows: List<FlowRecord> = emptyList(),
    val preferences: Map<String, String> = emptyMap(),
    val pending: Int = 0,
    val issue: String? = null,
    val loading: Boolean = false,
    val now: Long = System.currentTimeMillis(),
    val rejected: List<FlowRejection> = emptyList(),
    val offline: Boolean = false,
    /** Precomputed metric cards; null means they are derived from the rows. */
    val metrics: List<FlowMetricCard>? = null,
    val owner: String = "",
    val authRequired: Boolean = false,
) {
    private val byType: Map<String, List<FlowRecord>> by lazy { rows.groupBy { it.type } }

    /** Rows keyed by "type:id". */
    private val byKey by lazy { rows.associateBy { "${it.type}:${it.id}" } }
    fun of(type: String): List<FlowRecord> = byType[type] ?: emptyList()

    fun row(type: String, id: String?): FlowRecord? =
        if (id != null) byKey["$type:$id"] else null
    /**
     * Groups child records by their leadId; activities, events and attachments all filter this one
     * index.
     */
    private val byLead by lazy {
        rows.filter { it.type in setOf("activity", "task", "event", "attachment") }
            .groupBy { it.text("leadId") }
    }
    private val linksByLead by lazy {
        val by = mutableMapOf<String, MutableList<FlowRecord>>()
        for (row in of("link")) {
            // A link is filed under each end whose type is lead, so a link between two leads
            // appears in both leads' lists.
            if (row.text("aType") == "lead") by.getOrPut(row.text("aId")) { mutableListOf() }.add(row)
            if (row.text("bType") == "lead") by.getOrPut(row.text("bId")) { mutableListOf() }.add(row)
        }
        by
    }
    private val cardsByFlow by lazy { of("card").groupBy { it.flowId } }

    internal val rates: Map<String, Map<String, Double>> by lazy { ratesOf(preferences) }

    /** The given metrics, or ones derived from this model when none were given. */
    val metricCards: List<FlowMetricCard> by lazy {
        // Given metrics take precedence; otherwise the cards are derived from this model once and
        // reused by `metricsByFlow`.
        metrics ?: FlowMetricCard.from(this)
    }
    private val metricsByFlow by lazy { metricCards.groupBy { it.flowId } }

    /**
     * Unlike the lazy indexes, this re-sorts on every access.
     */
    val flows: List<FlowRecord>
        get() = of("flow").sortedBy { it.number("order") }

    /** A flow's cards, matched by the row id cards reference and `_id`. */
    fun flowCards(flow: FlowRecord?): List<FlowRecord> {
        if (flow == null) return emptyList()
        val alternate = flow.text("_id")
        val direct = cardsByFlow[flow.id].orEmpty()
        // When `_id` is blank or equals the id, both keys hit the same bucket, so adding the
        // second lookup would duplicate every card.
        if (alternate.isBlank() || alternate == flow.id) return direct
        return direct + cardsByFlow[alternate].orEmpty()
    }

    /** A flow's metric cards, matched by the row id and `_id`. */
    fun flowMetrics(flow: FlowRecord): List<FlowMetricCard> {
        val alternate = flow.text("_id")
        val direct = metricsByFlow[flow.id].orEmpty()
        if (alternate.isBlank() || alternate == flow.id) return direct
        return direct + metricsByFlow[alternate].orEmpty()
    }

    /** Activities, tasks, events and attachments whose leadId is the card's id or `_id`. */
    private fun children(card: FlowRecord?): List<FlowRecord> {
        if (card == null) return emptyList()
        val all = card.text("_id")
        val direct = byLead[card.id].orEmpty()
        // Example: id "r1" and `_id` "s9" give `byLead["r1"]` followed by `byLead["s9"]`.
        if (all.isNotBlank() && all != card.id) return direct + byLead[all].orEmpty()
        return direct
    }

    fun activities(card: FlowRecord?): List<FlowRecord> =
        children(card).filter { it.type in setOf("activity", "task") }

    /**
     * Newest first by createdAt.
     */
    fun events(card: FlowRecord?): List<FlowRecord> =
        children(card).filter { it.type == "event" }
            .sortedByDescending { it.number("createdAt") }

    fun attachments(card: FlowRecord?): List<FlowRecord> =
        children(card).filter { it.type == "attachment" }

    /**
     * A timeline item's text. Automation-run events are rendered from the
     * rule of the card's flow; other events keep their stored name.
     */
    fun eventText(event: FlowRecord, card: FlowRecord): String {
        // A missing payload becomes an empty object, so the lookups below always receive an
        // object.
        val p = event.data.optJSONObject("payload") ?: JSONObject()
        if (event.text("eventType") != "automation_run") return event.name
        // The card's flowId may hold either the flow's row id or its `_id`.
        val board = of("flow").firstOrNull {
            it.id == card.flowId || it.text("_id") == card.flowId
        }
        val automations = board?.list("automations")
        // The rule stays null when the flow, its automations or a matching ruleId is absent, and
        // it is passed on as null.
        val rule = automations?.firstOrNull { text(it, "id") == text(p, "ruleId") }
        return ruleRunText(rule, board, card.name, text(p, "status") == "failed", event.name)
    }

    /** Every link touching `card`, by record id or server `_id`. */
    fun links(card: FlowRecord?): List<FlowRecord> {
        if (card == null) return emptyList()
        val all = card.text("_id")
        val direct = linksByLead[card.id].orEmpty()
        if (all.isBlank() || all == card.id) return direct
        // A link found under both the id and the `_id` would otherwise be listed twice.
        return (direct + linksByLead[all].orEmpty()).distinctBy { it.id }
    }

    /** The record types at the other end of each of the card's links. */
    fun relationKinds(card: FlowRecord): Set<String> {
        val ids = setOf(card.id, card.text("_id"))
        // For each link, the far end is bType when the lead end is aType and aId names this card;
        // otherwise it is aType. Example: aType "lead", aId equal to the card id and bType "task"
        // yield "task".
        return links(card).map { link ->
            val key = if (link.text("aType") == "lead" && ids.contains(link.text("aId"))) "bType" else "aType"
            link.text(key)
        }.toSet()
    }
}
