/*
 * Reads plan data on Dispatchers.IO: billing comes from an ApiClient GET parsed by
 * BillingInfo.parse, and charges come from a paginated ConvexClient query whose rows map into
 * CreditCharge.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.ConvexClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Suspending reads of billing and credit charge data. */
object PlanData {
    suspend fun billing(context: Context): BillingInfo = withContext(Dispatchers.IO) {
        BillingInfo.parse(ApiClient.get(context, "/v1/billing"))
    }

    /** Pages through charges since [since], at most 12 pages of 200, stopping once [limit] is reached. */
    suspend fun charges(context: Context, since: Long, limit: Int = 1000): List<CreditCharge> {
        return withContext(Dispatchers.IO) {
            val out = ArrayList<CreditCharge>()
            var cursor: String? = null
            var pages = 0
            do {
                // The limit is checked only after a whole page has been added, so the result can
                // pass it by up to 199; with limit 250, two pages return 400 items without
                // trimming.
                pages++
                val r = ConvexClient.queryObject(
                    context, "usage:listCharges",
                    JSONObject()
                        .put("paginationOpts", JSONObject().put("numItems", 200).put("cursor", cursor ?: JSONObject.NULL))
                        .put("sinceMs", since),
                )
                val page = r.optJSONArray("page")
                val n = page?.length() ?: 0
                for (i in 0 until n) {
                    // Entries that are not JSON objects are skipped.
                    val it = page?.optJSONObject(i) ?: continue
                    // A tier other than basic or high becomes null, and the operationId is null
                    // when it is empty or JSON null, since optString can return text for a null
                    // field.
                    out.add(
                        CreditCharge(
                            id = it.optString("id"),
                            at = it.optLong("at"),
                            credits = it.optDouble("credits", 0.0),
                            action = it.optString("action", "other"),
                            tier = it.optString("tier")
                                .takeIf { t -> t == "basic" || t == "high" },
                            operationId = it.optString("operationId")
                                .takeIf { id -> id.isNotEmpty() && !it.isNull("operationId") },
                        ),
                    )
                }
                val next = r.optString("continueCursor").takeIf { it.isNotEmpty() }
                // A missing isDone counts as done, and so does a missing or empty cursor.
                val done = r.optBoolean("isDone", true) || next == null
                if (done || out.size >= limit) break
                cursor = next
            } while (pages < 12)
            out
        }
    }
}
