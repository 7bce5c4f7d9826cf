/*
 * Holds a saved filter for one flow as condition groups, joined by AND when all is true and by OR
 * otherwise. matches passes each card to the groups. The view converts to and from two JSON
 * shapes. The local shape keeps all as a boolean. The transport shape puts flowId inside a crm
 * scope, writes combinators as and/or strings and adds positional ids. Reading transport data
 * converts legacy predicates and reports whether any were found.
 */
package com.alrerix.android.flows

import org.json.JSONArray
import org.json.JSONObject

data class FlowSavedView(
    val id: String,
    val name: String,
    val flowId: String,
    val all: Boolean = true,
    val groups: List<FlowFilterGroup>,
) {
    fun matches(card: FlowRecord, model: FlowsModel? = null, flow: FlowRecord? = null): Boolean {
        // An empty view matches every card whatever all is; without this guard, an OR view with no
        // groups would match nothing.
        if (groups.isEmpty()) return true
        // With groups giving [false, true], OR returns true and AND returns false.
        return if (all) groups.all { it.matches(card, model, flow) } else groups.any { it.matches(card, model, flow) }
    }

    /**
     * Local shape: parse reads back exactly these keys, and each group serialises through its own
     * json().
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("flowId", flowId).put("all", all)
        .put("groups", JSONArray(groups.map { it.json() }))

    // Group and predicate ids are derived from the view id and their positions.
    fun transport(time: Long, deleted: Boolean = false): JSONObject {
        // createdAt and updatedAt both take the single time argument; for view v1, group 0's
        // predicate 1 gets id v1:g0:p1.
        val item = JSONObject().put("id", id).put("name", name)
            .put("scope", JSONObject().put("module", "crm").put("flowId", flowId))
            .put("combinator", if (all) "and" else "or")
            .put("createdAt", time).put("updatedAt", time)
            .put("groups", JSONArray(groups.mapIndexed { i, group ->
                JSONObject().put("id", "$id:g$i").put("combinator", if (group.all) "and" else "or")
                    .put("predicates", JSONArray(group.conditions.mapIndexed { p, condition ->
                        condition.json().put("id", "$id:g$i:p$p")
                    }))
            }))
        // A deletion is sent as the same object with deletedAt added, not as a separate shape.
        if (deleted) item.put("deletedAt", time)
        return item
    }

    companion object {
        /**
         * A missing all flag on the view or on a group defaults to true, that is AND; getString
         * throws JSONException if id, name or flowId is absent.
         */
        fun parse(o: JSONObject): FlowSavedView = FlowSavedView(
            id = o.getString("id"), name = o.getString("name"), flowId = o.getString("flowId"),
            all = o.optBoolean("all", true),
            groups = objects(array(o, "groups")).map { group ->
                FlowFilterGroup(
                    all = group.optBoolean("all", true),
                    conditions = objects(array(group, "conditions")).map(FlowCondition::parse),
                )
            },
        )

        // Predicates whose field starts with `android:` are converted; the flag reports whether any were.
        fun fromTransport(data: JSONObject): Pair<FlowSavedView, Boolean> {
            // Set inside the map lambda, so it becomes true if any predicate in any group was
            // legacy.
            var converted = false
            // Any combinator value other than "or" reads as AND, at group level here and at view
            // level below.
            val groups = objects(array(data, "groups")).map { group ->
                FlowFilterGroup(
                    all = text(group, "combinator") != "or",
                    conditions = objects(array(group, "predicates")).map { predicate ->
                        if (text(predicate, "field").startsWith("android:")) {
                            converted = true
                            legacyTransport(text(predicate, "field"), text(predicate, "op"), text(predicate, "value"))
                        } else {
                            FlowCondition.parse(predicate)
                        }
                    },
                )
            }
            // flowId is read from the nested scope object that transport writes, and the module
            // value there is ignored.
            return FlowSavedView(
                id = data.getString("id"), name = data.getString("name"),
                flowId = data.getJSONObject("scope").getString("flowId"),
                all = (text(data, "combinator")) != "or",
                groups = groups,
            ) to converted
        }

        // Maps a legacy `android:<kind>:<path>` field and its op to a current condition.
        internal fun legacyTransport(field: String, op: String, value: String): FlowCondition {
            val segments = field.split(':')
            // A field with no second segment gives an empty kind, which falls to the else branch
            // and keeps op.
            val kind = segments.getOrElse(1) { "" }
            // The path keeps any further colons: android:number:deal:amount gives kind number and
            // path deal:amount.
            val path = segments.drop(2).joinToString(":")
            // Kind number with op before becomes lt, age ignores op and becomes older_days, and
            // gte or date_min keep their own kind name.
            val converted = when (kind) {
                "age" -> "older_days"
                "gte", "lte", "date_max", "date_min" -> kind
                "number", "derived" -> when (op) { "not_exists" -> "empty"; "before" -> "lt"; "after" -> "gt"; else -> op }
                else -> op
            }
            // The value passes through unchanged.
            return FlowCondition.legacy(path, converted, value)
        }
    }
}
