/*
 * Reads the trial-start response from JSON into an end time, credits and hour allowances.
 */
package com.alrerix.android.ui

/** Antwort auf den Trial-Start; null ohne "ends_at". */
data class TrialStart(
    val endsAt: Long,
    val credits: Long,
    val dictationHours: Double,
    val meetingHours: Double,
) {
    companion object {
        fun parse(obj: org.json.JSONObject): TrialStart? {
            // Only ends_at is required, and without it the whole response is rejected.
            if (!obj.has("ends_at")) return null
            // Any other missing value becomes zero.
            return TrialStart(
                endsAt = obj.optLong("ends_at"),
                credits = obj.optLong("credits"),
                dictationHours = obj.optDouble("dictation_hours", 0.0),
                meetingHours = obj.optDouble("meeting_hours", 0.0),
            )
        }
    }
}
