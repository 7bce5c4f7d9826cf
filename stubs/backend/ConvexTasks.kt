/*
 * Tasks, task projects and work sessions of the stand-in's data functions (see ConvexStore.kt).
 * A task row keeps what its create and updates sent; reorders number the rows (tasks from 1,
 * projects from 0); a work session runs from startSession to the stop updateSession sends.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

internal fun Space.tasks(fn: String, args: JSONObject): Any? = when (fn) {
    "create" -> insert("tasks", copy(args).apply {
        if (!has("status")) put("status", "inbox")
        put("orderIndex", now().toDouble())
        put("archivedAt", JSONObject.NULL)
    })
    "get" -> row("tasks", args.optString("id"))
    "list" -> JSONArray(live("tasks").take(args.optInt("limit", Int.MAX_VALUE)))
    "update", "setTaskReminder" -> patch("tasks", args.optString("id"), args, "Task")
    "trash", "restore", "listArchived" -> generic("tasks", fn.replace("trash", "remove"), args, "Task")
    "remove" -> { need("tasks", args.optString("id"), "Task"); drop("tasks", args.getString("id")); null }
    "reorder" -> {
        args.getJSONArray("orderedIds").strings().forEachIndexed { index, id -> patch("tasks", id, JSONObject().put("orderIndex", index + 1), "Task") }
        JSONObject().put("ok", true)
    }
    "startSession" -> rows("taskSessions").values.firstOrNull { it.optString("requestId") == args.optString("requestId") }
        ?: need("tasks", args.optString("taskId"), "Task").let {
            insert("taskSessions", JSONObject().put("taskId", args.optString("taskId")).put("requestId", args.optString("requestId"))
                .put("startedAt", args.optLong("startedAt", now())).put("status", "running").put("accumulatedSeconds", 0))
        }
    "updateSession" -> need("taskSessions", args.optString("sessionId"), "Session").let { session ->
        if (args.optString("action") != "stop" || session.optString("status") == "completed") session else {
            val end = args.optLong("at", now())
            patch("taskSessions", session.getString("_id"), JSONObject().put("status", "completed").put("endedAt", end)
                .put("accumulatedSeconds", (end - session.optLong("startedAt")) / 1000))
        }
    }
    "listSessionsSince" -> JSONObject().put("cursor", clock).put("hasMore", false)
        .put("sessions", JSONArray(rows("taskSessions").values.filter { changedAt("taskSessions", it.getString("_id")) > args.optLong("after") }))
    else -> throw missing("tasks:$fn")
}

internal fun Space.taskProjects(fn: String, args: JSONObject): Any? = when (fn) {
    "listTaskProjects" -> JSONArray(live("taskProjects").sortedBy { it.optDouble("orderIndex", 0.0) })
    "createTaskProject" -> insert("taskProjects", copy(args).put("orderIndex", live("taskProjects").size))
    "updateTaskProjectConfig" -> patch("taskProjects", args.optString("id"), args, "Project")
    "deleteTaskProject" -> {
        need("taskProjects", args.optString("id"), "Project")
        drop("taskProjects", args.getString("id"))
        JSONObject().put("ok", true)
    }
    "reorderTaskProjects" -> {
        args.getJSONArray("orderedIds").strings().forEachIndexed { index, id -> patch("taskProjects", id, JSONObject().put("orderIndex", index), "Project") }
        JSONObject().put("ok", true)
    }
    else -> throw missing("taskProjects:$fn")
}
