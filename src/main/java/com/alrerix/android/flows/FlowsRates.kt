/*
 * Refreshes cached exchange rates at most once a day per key, for each live flow. The key is built
 * from the flow's base currency and the currencies its cards use. The fetch function can be
 * injected; the default makes a blocking HTTP GET with a 20-second call timeout and rejects
 * failed, empty or oversized bodies. refresh reads flows and cards through store.dao and writes
 * results with store.preference. A failure keeps the previous rates and marks them stale.
 */
package com.alrerix.android.flows

import java.time.LocalDate
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class FlowsRates(
    private val fetch: (String) -> String = { url ->
        val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("rates_unavailable")
            val body = response.body?.string() ?: throw IllegalStateException("rates_unavailable")
            if (body.length >= 100_000) throw IllegalArgumentException("rates_invalid")
            body
        }
    },
) {
    @Throws(JSONException::class)
    fun refresh(store: FlowsStore) {
        // JSONObject(flow.json) sits outside the try, so malformed flow JSON propagates and stops
        // the remaining flows.
        store.dao.live("flow").forEach { flow ->
            val root = JSONObject(flow.json)
            val base = root.text("currency", "MXN").ifBlank { "MXN" }
            // Flows whose currency is not three uppercase letters are skipped without touching the
            // cache.
            if (!base.matches(Regex("[A-Z]{3}"))) return@forEach
            val children = store.dao.children("card", listOfNotNull(flow.id, flow.remoteId))
            val quotes = children.map { JSONObject(it.summary ?: it.json).text("currency", base) }
                .filter { it != base && it.matches(Regex("[A-Z]{3}")) }.distinct().sorted()
            // Quotes are deduplicated and sorted so the key is stable. Example: base USD with
            // cards in EUR, MXN and USD gives rates:USD:EUR,MXN.
            val key = "rates:$base:${quotes.joinToString(",")}"
            val today = LocalDate.now().toString()
            val cached = JSONObject(store.dao.preference(key)?.json ?: "{}")
            // Only a successful write sets cacheDate to today. A failure keeps the older date, so
            // the next refresh tries again.
            if (cached.text("cacheDate") == today) return@forEach
            try {
                val values = JSONObject().put(base, 1)
                val latest = if (quotes.isEmpty()) emptyList() else fetch(
                    "https://api.frankfurter.dev/v2/rates?base=$base&quotes=${quotes.joinToString(",")}",
                ).let { JSONArray(it) }.objects()
                latest.forEach {
                    // One entry with the wrong base, or a rate that is not positive or not finite,
                    // rejects the whole response.
                    if (it.text("base") != base || it.optDouble("rate") <= 0 ||
                        !it.optDouble("rate").isFinite()
                    ) {
                        throw IllegalArgumentException("rates_invalid")
                    }
                    values.put(it.getString("quote"), it.getDouble("rate"))
                }
                store.preference(
                    key,
                    JSONObject().put("base", base).put("rates", values).put("cacheDate", today)
                        .put("providerDate", latest.map { it.text("date") }.maxOrNull() ?: today)
                        .put("stale", false),
                )
            } catch (e: Exception) {
                // Exceptions from fetch, parsing or validation land here. The old rates and dates
                // are kept and flagged stale with an error.
                store.preference(
                    key,
                    cached.put("stale", true).put("error", "rates_unavailable"),
                )
            }
        }
    }
}
