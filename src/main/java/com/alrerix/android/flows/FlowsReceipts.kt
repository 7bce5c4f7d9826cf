/*
 * Decides whether a backend response shows that a mutation took effect, so a caller can confirm a
 * write from the response alone. `verified` picks a check by mutation path: it finds the affected
 * row by id in one of the response's arrays, looks for the id in a removed-ids list, or compares
 * returned fields with the arguments sent. Field comparison goes through `contains`, a recursive
 * subset match. Flow updates first pass through `flowPatch`, which adjusts the expected
 * automations before matching. Unknown paths never verify.
 */
package com.alrerix.android.flows

import org.json.JSONArray
import org.json.JSONObject

internal object FlowsReceipts {
  /**
   * Every key of an expected object must match in actual, while extra actual keys are ignored.
   * Arrays must have equal length and match position by position. Numbers compare as doubles.
   * Example: expected {a:1} against actual {a:1.0, b:2} is true, but expected [1] against actual
   * [1, 2] is false.
   */
  fun contains(actual: Any?, expected: Any?): Boolean =
    when {
      // An expected null or JSONObject.NULL matches only an absent or null actual value, so
      // expecting a cleared field requires the response to omit or null it.
      expected == null || expected == JSONObject.NULL -> {
        actual == null || actual == JSONObject.NULL
      }
      expected is JSONObject && actual is JSONObject -> {
        // `opt` yields null for a missing key, which can only satisfy an expected null.
        expected.keys().asSequence().all { key -> contains(actual.opt(key), expected.get(key)) }
      }
      expected is JSONArray && actual is JSONArray -> {
        expected.length() == actual.length() &&
          (0 until expected.length()).all { index ->
            contains(actual.get(index), expected.get(index))
          }
      }
      actual is Number && expected is Number -> actual.toDouble() == expected.toDouble()
      else -> actual == expected
    }

  // Automations pointing at missing stages or select options are expected back disabled and flagged for setup.
  private fun flowPatch(actual: JSONObject, patch: JSONObject): Boolean {
    // Edits go to a copy, so the patch passed in is never changed.
    val next = copyJson(patch)
    val automations = next.optJSONArray("automations")
    if (automations != null) {
      objects(automations)?.forEach { automation ->
        automation.remove("version"); automation.remove("setupReason")
        // Stages sent in the same patch take precedence over the stored ones when checking
        // references.
        val effectiveStages = next.optJSONArray("stages") ?: actual.array("stages")
        val stageIds = objects(effectiveStages).map { it.text("id") }
        val trigger = automation.optJSONObject("trigger") ?: JSONObject()
        val action = automation.optJSONObject("action") ?: JSONObject()
        // True if any trigger stage id is not among the effective stage ids.
        val missingTriggerStage =
          trigger.array("stageIds").let { array ->
            (0 until array.length()).any { index -> array.getString(index) !in stageIds }
          }
        val actionType = action.text("type")
        val missingActionStage =
          (actionType in setOf("move_stage", "cycle_schedule_next")) &&
            action.text("stageId") !in stageIds
        val effectiveFields = next.optJSONArray("fields") ?: actual.array("fields")
        val fields = objects(effectiveFields)
        // mark_urgent needs an enabled select field cf_prioridad offering "Urgente", and
        // mark_critical needs cf_severidad offering "Crítica". A field without "enabled" counts as
        // enabled.
        val fieldKey = when (actionType) { "mark_urgent" -> "cf_prioridad"; "mark_critical" -> "cf_severidad"; else -> null }
        val missingActionOption =
          fieldKey != null &&
            fields.none { field ->
              field.text("key") == fieldKey &&
                field.text("type") == "select" &&
                field.optBoolean("enabled", true) &&
                field.array("options").let { options ->
                  val requiredOption = if (fieldKey == "cf_prioridad") "Urgente" else "Crítica"
                  (0 until options.length()).any { index ->
                    options.getString(index) == requiredOption
                  }
                }
            }
        if (missingTriggerStage || missingActionStage || missingActionOption) {
          automation.put("enabled", false).put("status", "needs_setup")
        }
      }
    }
    return contains(actual, next)
  }

  /**
   * Matches on either `_id` or `taskId`, so activity rows can be located by task id as well.
   */
  private fun JSONObject.verifiedRow(key: String, id: String): JSONObject? =
    objects(array(key)).firstOrNull { it.text("_id") == id || it.text("taskId") == id }

  private fun JSONObject.verifiedRemoved(key: String, id: String): Boolean =
    array(key).let { array -> (0 until array.length()).any { array.getString(it) == id } }

  fun verified(path: String, args: JSONObject, response: JSONObject): Boolean {
    val id = args.text("id")
    return when (path) {
      "crm:updateFlow" -> {
        val row = response.verifiedRow("flows", id)
        row != null &&
          flowPatch(row, copyJson(args).apply {
            // These request-only keys are removed so only the flow's own fields are matched
            // against the returned row.
            remove("id"); remove("withReceipt"); remove("stageMoves")
          })
      }
      "crm:deleteFlow", "crm:archiveFlow" -> {
        response.verifiedRemoved("removedFlowIds", id)
      }
      "crm:restoreFlow" -> {
        response.verifiedRow("flows", id) != null
      }
      "crm:duplicateFlow" -> {
        // Passes if the response holds any flow whose id differs from the source flow's id.
        objects(response.array("flows")).any { flow -> flow.text("_id") != id }
      }
      "crm:reorderFlows" -> {
        // Flow order is zero-based. With orderedIds [b, a], b needs order 0 and a needs order 1. A
        // missing order reads as -1 and fails.
        val ordered = args.array("orderedIds")
        (0 until ordered.length()).all { index ->
          response.verifiedRow("flows", ordered.getString(index))
            ?.optInt("order", -1) == index
        }
      }
      "crm:updateLead" -> {
        val row = response.verifiedRow("leads", id)
        row != null &&
          contains(row, args.getJSONObject("patch").withStoredDates())
      }
      "crm:deleteLead", "crm:purgeLead" -> {
        response.verifiedRemoved("removedLeadIds", id)
      }
      "crm:restoreLead" -> {
        response.verifiedRow("leads", id) != null
      }
      "crm:reorderLeads" -> {
        val ordered = args.array("orderedIds")
        // Lead orderIndex is one-based: the first id needs 1.0 and the second needs 2.0.
        val ordersMatch = (0 until ordered.length()).all { index ->
          val row = response.verifiedRow("leads", ordered.getString(index))
          val order = row?.optDouble("orderIndex", -1.0)
          order == (index + 1).toDouble()
        }
        // With no move object this part passes. Otherwise the moved lead's flowId and stage must
        // equal the move's.
        ordersMatch &&
          args.optJSONObject("move")?.let { move ->
            val row = response.verifiedRow("leads", move.text("leadId"))
            row?.let { it.text("flowId") == move.text("flowId") && it.text("stage") == move.text("stage") } == true
          } != false
      }
      "crm:addNote" -> {
        objects(response.array("events")).any { event ->
          event.text("leadId") == args.text("leadId") &&
            event.text("eventType") == "note_added" &&
            event.text("note") == args.text("note").trim()
        }
      }
      "crm:updateNote" -> {
        response.verifiedRow("events", args.text("eventId"))?.text("note")?.let {
          it == args.text("note").trim()
        } == true
      }
      "crm:deleteNote" -> {
        response.verifiedRemoved("removedEventIds", args.text("eventId"))
      }
      "crm:completeActivity" -> {
        response.verifiedRow("activities", id)?.text("status") == "done"
      }
      "crm:updateActivity" -> {
        val row = response.verifiedRow("activities", args.text("taskId", id))
        row != null &&
          row.text("summary") == args.text("summary").trim() &&
          (!args.has("type") || row.text("type", row.text("activityType")) == args.text("type")) &&
          args.text("dueAt").isNotBlank().let { scheduled ->
            !scheduled || FlowRecord("", "", row.toString()).timestamp("dueAt") ==
              FlowRecord("", "", args.toString()).timestamp("dueAt")
          }
      }
      "crm:cancelActivity", "crm:cancelLeadTask" -> {
        response.verifiedRow("activities", args.text("taskId", id))
          ?.text("status") == "canceled"
      }
      "crm:attachTaskToLead" -> {
        response.verifiedRow("activities", args.text("taskId"))
          ?.text("leadId") == args.text("leadId")
      }
      "crm:updateLeadTask" -> {
        response.verifiedRow("activities", args.text("taskId", id))?.let { row ->
          row.text("summary") == args.text("summary").trim() &&
            (!args.has("type") || row.text("type", row.text("activityType")) == args.text("type")) &&
            args.text("dueAt").isNotBlank().let { scheduled ->
              !scheduled || FlowRecord("", "", row.toString()).timestamp("dueAt") ==
                FlowRecord("", "", args.toString()).timestamp("dueAt")
            }
        } == true
      }
      "crm:completeLeadTask" -> {
        // Either status value counts as completed.
        response.verifiedRow("activities", args.text("taskId"))
          ?.text("status") in setOf("done", "completed")
      }
      "crm:removeLeadTask", "crm:detachTaskFromLead" -> {
        // Ids in removedActivityIds carry a "task-" prefix before the task id.
        response.verifiedRemoved("removedActivityIds", "task-${args.text("taskId")}")
      }
      "crm:deleteActivity" -> {
        response.verifiedRemoved("removedActivityIds", id)
      }
      "crm:retryAutomationRun" -> {
        // Checks only the run status and ignores ids.
        response.text("status") in setOf("running", "success")
      }
      "crm:importLeads" -> {
        response.optJSONObject("importSummary") != null
      }
      "crm:deleteCardAttachment" -> {
        response.optBoolean("ok") && response.text("id") == id
      }
      "userPreferences:mergeSavedCrmViews" -> {
        // Each sent view must be subset-contained in at least one returned view.
        if (!response.optBoolean("ok")) false else {
          val current = response.optJSONObject("savedCrmViews")?.array("views")?.let { objects(it) }
          current != null &&
            objects(args.getJSONObject("savedCrmViews").array("views")).all { view -> current.any { contains(it, view) } }
        }
      }
      "userPreferences:applyFavoriteOps" -> {
        // Each op requires that an "add" id be present in favoriteIds and that any other op type's
        // id be absent. Example: {type: "remove", id: "x"} against ["x"] fails.
        val favorites = response.optJSONArray("favoriteIds")
        favorites != null &&
          objects(args.array("ops")).all { operation ->
            val present = (0 until favorites.length()).any {
              favorites.getString(it) == operation.text("id")
            }
            present == (operation.text("type") == "add")
          }
      }
      else -> false
    }
  }

}
