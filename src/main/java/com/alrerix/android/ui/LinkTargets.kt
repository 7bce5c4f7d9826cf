/*
 * What the task link picker needs to show and send a link target: the symbol of each target type
 * and the JSON a linkAdd task action carries for it.
 */
package com.alrerix.android.ui

import org.json.JSONObject

/** A link target's symbol: notes and tasks have their own, any other type is a flows card. */
internal fun linkIcon(type: String): String = when (type) {
    "note" -> "description"
    "task" -> "task_alt"
    else -> "view_kanban"
}

/** The link target as a task action's data: its type, id and title. */
internal fun json(target: EntityLink): JSONObject =
    JSONObject().put("type", target.type).put("id", target.id).put("title", target.title)
