/*
 * Describes credit pricing: the credits-per-USD and token rates, each plan's allowance, the trial
 * grant, and a reach per plan for each row. LOCAL is the built-in tariff. A server tariff can be
 * stored in observable state, and current returns it when it is set, otherwise LOCAL. parse turns
 * server JSON into a tariff only when every value checks out; otherwise it returns null and
 * nothing is replaced.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

// Credit tariff: conversion rates, plan allowances and per-row reach.
data class CreditTariff(
    val creditsPerUsd: Double,
    val tokenCredits: Double,
    // Indexed like PlanReach.PLANS.
    val planCredits: List<Long>,
    val trialCredits: Long,
    val rows: List<PlanReach.Row>,
) {
    /**
     * Throws NoSuchElementException when no row has this id.
     */
    fun row(id: String) = rows.first { it.id == id }

    /**
     * Reads the allowance stored at the position "free" holds in PlanReach.PLANS; toInt keeps only
     * the whole number.
     */
    val freeCredits: Int get() = planCredits[PlanReach.PLANS.indexOf("free")].toInt()

    companion object {
        // Fallback used while no server tariff has been set.
        val LOCAL = CreditTariff(
            1000.0,
            0.0006,
            PlanReach.CREDITS.map { it.toLong() },
            900L,
            PlanReach.ROWS,
        )

        // Observable holder for the tariff read from the server.
        private val serverState = mutableStateOf<CreditTariff?>(null)
        var server: CreditTariff?
            get() = serverState.value
            set(value) {
                // The value goes through Compose state, so composables that read current or server
                // recompose when it changes.
                serverState.value = value
            }

        val current: CreditTariff
            get() = server ?: LOCAL

        // Only finite, non-negative numbers pass. Strings, null, NaN, infinities and negatives
        // give null.
        private fun amount(v: Any?): Double? =
            (v as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }

        private fun row(local: PlanReach.Row, raw: JSONObject): PlanReach.Row? {
            // The rate must be strictly positive, so 0 rejects the row.
            val rate = amount(raw.opt("rate"))?.takeIf { it > 0 } ?: return null
            val reach = raw.optJSONObject("reach") ?: return null
            // Each plan needs a reach value. Because map is inline, the return leaves row with
            // null as soon as one plan is missing.
            val values = PlanReach.PLANS.map { amount(reach.opt(it)) ?: return null }
            return local.copy(rate = rate, reach = values)
        }

        // Returns null when any field is missing or invalid, or when a local row
        // has no single matching entry.
        fun parse(json: JSONObject?): CreditTariff? {
            json ?: return null
            val creditsPerUsd = amount(json.opt("credits_per_usd"))?.takeIf { it > 0 } ?: return null
            val tokenCredits = amount(json.opt("token_credits"))?.takeIf { it > 0 } ?: return null
            // Unlike the two rates, the trial may be 0.
            val trial = amount(json.opt("trial_credits")) ?: return null
            val allowance = json.optJSONObject("plan_credits") ?: return null
            // Fractions are cut off, so 1500.9 becomes 1500.
            val credits = PlanReach.PLANS.map { amount(allowance.opt(it))?.toLong() ?: return null }
            val entries = json.optJSONArray("rows") ?: return null
            // Array entries that are not objects are skipped.
            val raw = (0 until entries.length()).mapNotNull { entries.optJSONObject(it) }
            val rows = PlanReach.ROWS.map { local ->
                val hit = raw.singleOrNull { it.optString("id") == local.id } ?: return null
                row(local, hit) ?: return null
            }
            return CreditTariff(creditsPerUsd, tokenCredits, credits, trial.toLong(), rows)
        }
    }
}
