/*
 * Converts card amounts into a flow's base currency, using rates read back from the cached rates
 * preferences.
 */
package com.alrerix.android.flows

import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

internal fun FlowsModel.converted(card: FlowRecord, flow: FlowRecord): Double? =
    converted(card.number("expectedRevenue"), card.text("currency"), flow)

internal fun FlowsModel.converted(
    amount: Double,
    currency: String,
    flow: FlowRecord,
): Double? {
    val base = flow.text("currency", "MXN").ifBlank { "MXN" }
    val target = currency.ifBlank { base }
    if (target == base) return amount
    val rate = rates[base]?.get(target) ?: 0.0
    // Dividing by the quote-per-base rate gives base units: 90 EUR at rate 0.9 with base USD is
    // 100. A missing, zero or infinite rate returns null.
    return if (rate > 0 && abs(rate) <= Double.MAX_VALUE) amount / rate else null
}

internal fun ratesOf(preferences: Map<String, String>): Map<String, Map<String, Double>> {
    // Per base currency, keeps for each quote the rate with the newest cacheDate.
    val newest = mutableMapOf<String, MutableMap<String, Pair<String, Double>>>()
    preferences.forEach { (key, value) ->
        if (!key.startsWith("rates:")) return@forEach
        // rates:USD:EUR,MXN yields base USD. Several keys that share a base merge into one map.
        val base = key.removePrefix("rates:").substringBefore(':')
        val root = try {
            JSONObject(value)
        } catch (e: JSONException) {
            return@forEach
        }
        val rates = root.optJSONObject("rates") ?: return@forEach
        val date = root.text("cacheDate")
        val existing = newest.getOrPut(base) { mutableMapOf() }
        rates.keys().forEach { quote ->
            val current = existing[quote]
            // cacheDate is an ISO date string, so string order matches date order. A rate that is
            // not numeric becomes NaN.
            if (current == null || current.first < date) existing[quote] = date to rates.optDouble(quote)
        }
    }
    return newest.mapValues { row -> row.value.mapValues { it.value.second } }
}
