/*
 * Turns the usage JSON into a typed value and derives the figures shown from it: remaining
 * credits, the bar's fill fraction and a run-out projection. `parse` reads the nested "credits"
 * object, turning missing or NaN numbers into 0, and reads timestamps through `usageTimestamp`.
 * `fraction` and `runsOutOn` both build on `remaining`.
 */
package com.alrerix.android.ui

import org.json.JSONObject

/** The `/api/me/usage` contract as a typed value. The wire keys
 *  (`period_start`, `next_reset_at`, `generated_at`, …) are normalized
 *  into camelCase here. */
data class AccountUsage(
    val plan: String,
    val used: Double,
    val limit: Double,
    val remainingReported: Double? = null,
    val bonus: Double = 0.0,
    val periodStart: Long = 0L,
    val nextResetAt: Long = 0L,
    val generatedAt: Long = 0L,
    val fairUse: FairUse? = null,
    val trial: TrialInfo? = null,
    /** Pricing source for estimates, as echoed by the server. */
    val tariff: CreditTariff? = null,
) {
    /** Remaining credits, derived from used/limit/bonus and the reported value. */
    val remaining: Long get() = creditsRemaining(used, limit, bonus, remainingReported)

    /** Remaining fraction 0..1 for the bar. */
    val fraction: Float
        get() {
            // Used is clamped at zero, so used 30 with remaining 70 gives a fraction of 0.7.
            val total = used.coerceAtLeast(0.0) + remaining
            // This avoids dividing by zero when nothing was used and nothing is left.
            if (total <= 0.0) return 0f
            return (remaining / total).toFloat().coerceIn(0f, 1f)
        }

    /** Projected epoch-ms when credits run out at the observed burn rate since
     *  [periodStart]. Null when nothing was burned yet, the period is unknown,
     *  or the projection lands at or after [nextResetAt]. */
    fun runsOutOn(now: Long = System.currentTimeMillis()): Long? {
        // Each guard rules out a zero or negative elapsed time or rate.
        if (used <= 0.0 || periodStart <= 0L || now <= periodStart || nextResetAt <= 0L) return null
        val ratePerMs = used / (now - periodStart)
        // For example, 10 credits used over 5 days is 2 per day, so 20 remaining gives now plus 10
        // days.
        val eta = now + (remaining / ratePerMs).toLong()
        return if (eta >= nextResetAt) null else eta
    }

    companion object {
        fun parse(json: String): AccountUsage {
            val o = JSONObject(json)
            val credits = o.optJSONObject("credits")
            fun secs(key: String) = usageTimestamp(o.optString(key))
            return AccountUsage(
                plan = o.optString("plan", "free"),
                used = credits?.optDouble("used", 0.0)?.takeUnless { it.isNaN() } ?: 0.0,
                limit = credits?.optDouble("limit", 0.0)?.takeUnless { it.isNaN() } ?: 0.0,
                remainingReported = if (credits != null && credits.has("remaining")) {
                    // A non-numeric value reads as NaN and becomes null, so null means no usable
                    // reported value.
                    credits.optDouble("remaining").takeUnless { it.isNaN() }
                } else null,
                bonus = credits?.optDouble("bonus", 0.0)?.takeUnless { it.isNaN() } ?: 0.0,
                periodStart = secs("period_start"),
                nextResetAt = secs("next_reset_at"),
                generatedAt = secs("generated_at"),
                fairUse = o.optJSONObject("fair_use")?.let { FairUse.parse(it) },
                trial = o.optJSONObject("trial")?.let { TrialInfo.parse(it) },
                tariff = CreditTariff.parse(o.optJSONObject("tariff")),
            )
        }
    }
}
