/*
 * Turns flow card data into FlowMetricCard values by two paths that both end in parse: of reads a
 * fetched row with a stored event count and won time, while from scans a model snapshot, counting
 * each card's events and deriving the won time from them.
 */
package com.alrerix.android.flows

import org.json.JSONObject

/**
 * Stage-flow card summary together with its event count and won timestamp.
 */
data class FlowMetricCard(
    val id: String,
    val flowId: String,
    val stage: String,
    val amount: Double,
    val currency: String,
    val probability: Double,
    val source: String,
    val updatedAt: Long,
    val lastActivityAt: Long,
    val cycleCount: Int,
    val custom: Map<String, String>,
    val events: Int,
    val wonAt: Long
) {
  /**
   * A missing key yields an empty string, never null.
   */
  fun field(key: String) = custom[key].orEmpty()
  /**
   * Non-numeric, NaN or infinite values become 0.0, so "12.5" gives 12.5 and "abc" gives 0.0.
   */
  fun fieldNumber(key: String) = field(key).toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0

  companion object {
    /**
     * Any stage_changed event counts as won here, whatever stage it moved to.
     */
    val WON_EVENTS = setOf("stage_changed", "won", "closed_won")

    /**
     * In customFields, a repeated key keeps its last value.
     */
    private fun parse(id: String, summary: JSONObject, events: Int, wonAt: Long) =
        FlowRecord(id, "card", summary.toString()).let { card ->
          FlowMetricCard(
              id,
              card.text("flowId"),
              card.text("stage"),
              card.number("expectedRevenue"),
              card.text("currency"),
              card.number("probability"),
              card.text("source").trim(),
              card.timestamp("updatedAt"),
              card.timestamp("lastActivityAt"),
              card.number("cycleCount").toInt(),
              card.list("customFields").associate { it.text("key") to it.text("value") },
              events,
              wonAt
          )
        }

    /** Builds a card from a fetched row; a missing summary parses as an empty object. */
    fun of(row: FlowMetricRow) =
        parse(row.id, row.summary?.let(::JSONObject) ?: JSONObject(), row.events, row.wonAt ?: 0)

    /** Builds cards from a model snapshot; the won time is the latest won-type event. */
    fun from(model: FlowsModel) =
        model.of("card").map { card ->
          val events = model.events(card)
          // With no won-type events, maxOfOrNull gives null, so wonAt becomes 0.
          parse(
              card.id,
              JSONObject(card.raw),
              events.size,
              events.filter { it.text("eventType") in WON_EVENTS }
                  .maxOfOrNull { it.timestamp("createdAt") } ?: 0)
        }
  }
}
