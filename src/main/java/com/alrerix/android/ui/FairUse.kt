/*
 * Decodes a usage JSON object into a period label, an end time and per-category rows, then answers
 * questions about them. parse walks the "categories" array and replaces missing or bad numbers
 * with defaults, so no row carries a non-finite usage. included() and includedRows read only rows
 * marked included. includedRows also drops categories outside ORDER and sorts the rest by their
 * place in it.
 */
package com.alrerix.android.ui

import org.json.JSONObject

/** The period's fair-use breakdown, one [Row] per category. */
data class FairUse(
    val period: String,
    /** Period end; 0 when absent. */
    val periodEnd: Long,
    val rows: List<Row>,
) {
    data class Row(
        val category: String,
        val included: Boolean,
        /** Amount used this period, measured in [unit]. */
        val used: Double,
        /** The limit, or null when absent, non-finite or not positive. */
        val brake: Double?,
        /** Measuring unit; "seconds" when absent. */
        val unit: String,
    )

    /**
     * Both flags test only the prefix of period: "trial:x" makes trial true and weekly false, and
     * an empty period makes both false.
     */
    val weekly get() = period.startsWith("week:")
    val trial get() = period.startsWith("trial:")

    /** Whether any included row has this category. */
    fun included(category: String): Boolean = rows.any { it.category == category && it.included }

    /** Included rows whose category is in [ORDER], sorted by that order. */
    val includedRows: List<Row>
        get() = rows
            .filter { it.included && it.category in ORDER }
            .sortedBy { ORDER.indexOf(it.category) }

    companion object {
        /** Display order of the categories. */
        val ORDER = listOf(
            "dictation",
            "meetings",
            "speaker_separation",
            "file_transcription",
            "ai_basic",
        )

        /** Decode a usage object; tolerant of missing/invalid fields —
         *  null/false/0/"seconds" fall back, brake must be finite AND > 0. */
        fun parse(o: JSONObject): FairUse {
            val categories = o.optJSONArray("categories")
            val rows = buildList {
                // A missing array gives a count of zero, so rows ends up empty instead of the call
                // throwing.
                for (i in 0 until (categories?.length() ?: 0)) {
                    // Entries that are not objects are skipped, so a row's index need not match
                    // its array index.
                    val c = categories?.optJSONObject(i) ?: continue
                    // A missing "brake" also becomes null, since optDouble yields NaN for it; a
                    // brake of -5 becomes null, and a "used" of Infinity becomes 0.0.
                    add(
                        Row(
                            category = c.optString("category"),
                            included = c.optBoolean("included"),
                            used = c.optDouble("used", 0.0).takeIf { it.isFinite() } ?: 0.0,
                            brake = if (c.isNull("brake")) null
                            else c.optDouble("brake").takeIf { it.isFinite() && it > 0 },
                            unit = c.optString("unit", "seconds"),
                        ),
                    )
                }
            }
            // A missing period_end gives 0.
            return FairUse(o.optString("period"), o.optLong("period_end"), rows)
        }
    }
}
