/*
 * Combines filter conditions with AND or OR logic, and writes them to JSON under the keys all and
 * conditions.
 */
package com.alrerix.android.flows

import org.json.JSONArray
import org.json.JSONObject

data class FlowFilterGroup(
    val all: Boolean = true,
    val conditions: List<FlowCondition> = emptyList(),
) {
    /**
     * An empty list matches every card whatever all is set to. Otherwise all requires every
     * condition to match, and false needs just one.
     */
    fun matches(card: FlowRecord, model: FlowsModel? = null, flow: FlowRecord? = null): Boolean = if (conditions.isEmpty()) {
        true
    } else if (all) {
        conditions.all { it.matches(card, model, flow) }
    } else {
        conditions.any { it.matches(card, model, flow) }
    }

    fun json(): JSONObject = JSONObject()
        .put("all", all)
        .put("conditions", JSONArray(conditions.map { it.json() }))
}
