/*
 * Bundles the device-side lookups the assistant uses as function values with harmless defaults.
 * From the jobs list it builds two views: a paged JSON listing for processes() and a plain-text
 * status summary for status().
 */
package com.alrerix.android.assistant

import android.util.Log
import com.alrerix.android.flows.FlowsStore
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * The device world the assistant reads, passed in as functions.
 */
class AssistantWorld(
    val flows: () -> FlowsStore? = { null },
    val fold: (String) -> Boolean = { false },
    val changed: (String) -> Unit = {},
    val jobs: () -> List<AssistantJob> = { emptyList() },
    val device: Pair<String, String> = "Android" to "unknown",
    val noChanges: () -> String = { "No changes were applied." },
    val meetingNote: () -> String? = { null },
    val fetch: (String) -> Unit = {},
) {
    // A null state lists every job. Pages hold 30 items, and offset is clamped to 0..total. For
    // example, with 65 matching jobs, offset 30 returns items 30–59 with nextOffset 60. Offset 60
    // returns 5 items with nextOffset null. Offset 100 returns no items and nextOffset null.
    fun processes(state: String?, offset: Int): JSONObject {
        val filtered = jobs().filter { state == null || it.state == state }
        val start = offset.coerceIn(0, filtered.size)
        return JSONObject()
            .put("scope", "this_phone_activity")
            .put("total", filtered.size)
            .put(
                "nextOffset",
                if (start + 30 < filtered.size) start + 30 else JSONObject.NULL,
            )
            .put("items", JSONArray(filtered.drop(start).take(30).map(AssistantJob::json)))
    }

    /** App status and the newest failed jobs of the last 24 hours, for the assistant. */
    fun status(now: Long = System.currentTimeMillis()): String {
        // 86,400,000 ms is 24 hours, and jobs at or after this cutoff count.
        val day = now - 86_400_000L
        // If jobs() throws, the status is still built, and it then reports that no job failed.
        val jobs = runCatching { jobs() }.getOrElse { cause ->
            Log.w("AlrerixAssistant", "Jobs unreadable for the turn status", cause)
            emptyList()
        }
        // At most the three newest failures within the window are kept.
        val failed = jobs
            .filter { it.state == "failed" && it.at >= day }
            .sortedByDescending { it.at }
            .take(3)
        return (
            listOf(
                "Alrerix app status: operating system ${device.first}, app version ${device.second}.",
                "Recent failed jobs on this phone (newest first):",
            ) + failed.map {
                // A null or blank error is shown as a fixed phrase.
                val cause = it.error?.takeIf(String::isNotBlank) ?: "no cause was recorded"
                // Instant prints as ISO-8601 in UTC.
                val time = Instant.ofEpochMilli(it.at)
                "- ${it.kind} \"${it.safeName()}\" failed at $time: $cause"
            }.ifEmpty { listOf("- No job failed in the last 24 hours.") } + listOf(
                "When the person asks why something in Alrerix failed or does not work, " +
                "answer from this status and from list_processes. ",
                "If the cause is not there, say you do not know it and suggest opening Activity. " +
                    "Never invent limits or causes.",
            )
            ).joinToString("\n")
    }
}
