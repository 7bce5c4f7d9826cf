/*
 * Holds one task as plain values plus raw JSON strings for metadata, sessions and custom fields.
 * Derived properties read status, type and the reminder fields on each access.
 */
package com.alrerix.android.net

import org.json.JSONObject

data class TaskItem(
    val id: String,
    val title: String,
    val body: String,
    val status: String,
    val taskType: String,
    val priority: String,
    val projectId: String?,
    val dueAt: Long?,
    val leadId: String?,
    val completedAt: Long?,
    val orderIndex: Double,
    val metadataJson: String,
    val archived: Boolean = false,
    val syncStatus: String = "synced",
    val reminderAt: Long? = null,
    val reminderEnabled: Boolean = false,
    val reminderFiredAt: Long? = null,
    val pinned: Boolean = false,
    val originLabel: String? = null,
    /** JSON array of sessions. */
    val sessionsJson: String = "[]",
    /** JSON array of custom field values. */
    val customFieldsJson: String = "[]",
) {
    /**
     * A task counts as done only when its status is exactly "completed"; any other status value
     * means not done.
     */
    val done: Boolean get() = status == "completed"
    val isTracker: Boolean get() = taskType == "habit" || taskType == "vice"

    /**
     * Enabled reminders are due at [reminderAt]. Otherwise the reminder is only due
     * once it has fired: at [reminderAt] if that is not later than the fire time,
     * else at the fire time.
     */
    val reminderDueAt: Long?
        get() = if (reminderEnabled) {
            reminderAt
        } else {
            // When reminders are disabled and the reminder never fired, there is no due time.
            val fired = reminderFiredAt ?: return null
            // Example: reminderAt 100 and fired 150 gives 100; reminderAt 200 and fired 150 gives
            // 150.
            reminderAt?.takeIf { it <= fired } ?: fired
        }

    /**
     * Malformed metadata JSON yields an empty object instead of throwing, so callers can read
     * optional fields without handling errors.
     */
    fun metadata(): JSONObject = try {
        JSONObject(metadataJson)
    } catch (e: Exception) {
        JSONObject()
    }
}
