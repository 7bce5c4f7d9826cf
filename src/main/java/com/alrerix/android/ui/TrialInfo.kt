/*
 * Holds trial status read from JSON and derives a displayed count of days left.
 */
package com.alrerix.android.ui

/** Trial-Status. */
data class TrialInfo(
    val active: Boolean,
    val endsAt: Long,
    val endNoticePending: Boolean,
) {
    /** Anzuzeigende Tage bis Ende: aufgerundet, 0 wenn inaktiv oder abgelaufen. */
    fun daysLeft(now: Long = System.currentTimeMillis()): Int {
        if (!active || endsAt <= now) return 0
        // Adding one day minus one millisecond makes the division round up: 1 ms left gives 1, and
        // exactly 86,400,000 ms left also gives 1.
        return ((endsAt - now + 86_399_999L) / 86_400_000L).toInt()
    }

    companion object {
        /**
         * Absent keys give an inactive trial ending at 0.
         */
        fun parse(obj: org.json.JSONObject) = TrialInfo(
            active = obj.optBoolean("active", false),
            endsAt = obj.optLong("ends_at", 0L),
            endNoticePending = obj.optBoolean("end_notice_pending", false),
        )
    }
}
