/*
 * Describes a task project. Only a system mirror project exposes a mirror flow id, which is read
 * from its JSON config.
 */
package com.alrerix.android.net

import org.json.JSONObject

data class TaskProject(
    val id: String,
    val name: String,
    val orderIndex: Int,
    val isSystemMirror: Boolean,
    val taskTypesEnabled: List<String>?,
    val configJson: String = "{}",
    val pinned: Boolean = false,
    val syncStatus: String = "synced",
) {
    /** Mirror flow id from the system mirror project's config, or null if absent or blank. */
    val mirrorFlowId: String?
        get() = if (!isSystemMirror) null else runCatching {
            // Invalid config JSON is caught by runCatching and gives null.
            JSONObject(configJson).optString("mirrorFlowId").takeIf { it.isNotBlank() }
        }.getOrNull()
}
