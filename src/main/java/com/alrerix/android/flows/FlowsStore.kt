/*
 * Keeps a local projection of flow, card, task, event and activity rows for one account scope,
 * together with an outbox of commands still owed to the server. Every local mutation goes through
 * enqueue: it stores an OutboxOperation with a per-entity sequence and a JSON list of operation
 * ids it must wait for, then rewrites the projected row so its tail points at that operation.
 * Server data enters through accept, acceptBatch and acceptTrash. These keep the local projection
 * on rows whose tail is still unacknowledged and only refresh the confirmed copy. settleObvious,
 * keepNoteInLog and discard mark operations acknowledged with a resolution, then repoint their
 * dependents or roll rows back to confirmed JSON.
 */
package com.alrerix.android.flows

import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.ui.flowFieldLabel
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local flow, card and task rows together with the outbox of pending commands
 * for one account scope.
 */
class FlowsStore(
    val db: FlowsDatabase,
    val scope: AccountScope,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Obtained once at construction and shared by every method, including the init block and the
    // device property below, which run in declaration order.
    val dao = db.dao()

    // The first open stamps the scope key into "__scope". Any later open of the same database with
    // a different scope throws local_account_mismatch, so rows and outbox entries never mix
    // account scopes.
    init {
        db.durable {
            dao.preference("__scope")?.json?.let {
                if (it != scope.key()) throw IllegalStateException("local_account_mismatch")
            } ?: dao.putPreference(FlowPreference("__scope", scope.key()))
        }
    }

    // Created once per database and persisted under "__device", so every operation queued from
    // this database carries the same device id across restarts.
    private val device = db.durable {
        dao.preference("__device")?.json ?: UUID.randomUUID().toString()
            .also { dao.putPreference(FlowPreference("__device", it)) }
    }

    // Stores the JSON as raw text under the given id. "__scope" and "__device" share this table,
    // and a different "__scope" value would make the next construction throw.
    fun preference(id: String, value: JSONObject) = db.durable {
        dao.putPreference(FlowPreference(id, value.toString()))
    }

    // Returns the new operation id. Dependencies are collected from several rules and stored in
    // order without duplicates. The row is projected only when a projection exists, and some paths
    // also rewrite other rows inside the same durable block.
    fun enqueue(
        type: String,
        id: String,
        path: String,
        args: JSONObject,
        projected: JSONObject? = null,
        deleted: Boolean = false,
    ): String = db.durable {
        // Read before the projection is written, so its tail, remoteId and JSON describe the state
        // before this command.
        val current = dao.row(type, id)
        val operationId = UUID.randomUUID().toString()
        val payload = copyJson(args)
        // Creation commands carry their own operation id as requestId in the payload sent.
        if (path in CREATES) payload.put("requestId", operationId)
        // A linked set keeps the order in which rules add ids and drops repeats when two rules
        // reach the same operation.
        val dependencies = linkedSetOf<String>()
        // Chains onto the entity's previous write unless it is acknowledged. A tail whose
        // operation is missing gives a null state and is still added.
        current?.tail?.takeIf { dao.operation(it)?.state != "acknowledged" }
            ?.let(dependencies::add)
        // Preference writes also wait for the newest pending write to the same preference id,
        // whether or not a row tail exists.
        if (type == "preferences") {
            dao.pending().lastOrNull { it.entityType == type && it.entityId == id }
                ?.let { dependencies += it.operationId }
        }
        // This snapshot is taken before the new operation is stored, so it never contains the
        // operation being built.
        val pending = dao.pending()
        // Each referenced id waits for the pending creation of that entity. leadId, sourceCardId
        // and cardId all resolve as cards.
        listOf("flowId", "leadId", "taskId", "sourceCardId", "cardId", "eventId").forEach { key ->
            val kind = when (key) {
                "flowId" -> "flow"
                "taskId" -> "task"
                "eventId" -> "event"
                else -> "card"
            }
            // Blank values are skipped, so an empty reference adds no dependency.
            payload.text(key).takeIf(String::isNotBlank)
                ?.let { enqueueCreation(pending, dependencies, kind, it) }
        }
        // A stage change on a lead waits for the pending write that created its
        // flow or last changed the flow's stages.
        if (path == "crm:updateLead") {
            val patch = payload.optJSONObject("patch")
            if (patch != null && patch.has("stage") && current != null) {
                // The flow id comes from the stored row rather than the patch, so the dependency
                // is on the flow the lead sits in before the change.
                val flowId = JSONObject(current.json).text("flowId")
                // The value may be a local id or a server id, so a local lookup is tried first and
                // then a remote one.
                val flow = flowId?.let { dao.row("flow", it) ?: dao.byRemote("flow", it).firstOrNull() }
                flow?.let { target ->
                    pending.lastOrNull {
                        it.entityType == "flow" && it.entityId == target.id &&
                            (it.command in CREATIONS ||
                                JSONObject(it.payload).has("stages"))
                    }?.let { dependencies += it.operationId }
                }
            }
        }
        // A task for a lead waits for the lead's unacknowledged write and for
        // the one of the lead's current next-step task.
        if (path == "tasks:create" && payload.has("leadId")) {
            val lead = dao.row("card", payload.text("leadId"))
            if (lead != null) {
                lead.tail?.let { tail ->
                    if (dao.operation(tail)?.state != "acknowledged") dependencies += tail
                }
                // The next-step task's unacknowledged tail is added too, so the new task is queued
                // after any pending change to the current next step.
                JSONObject(lead.json).text("nextStepTaskId").let { taskId ->
                    dao.row("task", taskId)?.tail?.takeIf {
                        dao.operation(it)?.state != "acknowledged"
                    }?.let(dependencies::add)
                }
            }
        }
        // Pairs of (kind, id) gathered from list-shaped payloads, resolved below into creation
        // dependencies.
        val referenced = mutableListOf<Pair<String, String>>()
        if (path == "userPreferences:applyFavoriteOps") {
            objects(payload.array("ops")).forEach {
                val id = it.text("id")
                // Favorite ids prefixed "entity:lead:" name cards. For example, "entity:lead:abc"
                // becomes card "abc", and any other id is treated as a flow.
                if (id.startsWith("entity:lead:")) referenced += "card" to id.removePrefix("entity:lead:")
                else referenced += "flow" to id
            }
        }
        if (path == "userPreferences:mergeSavedCrmViews") {
            // getJSONObject throws when savedCrmViews is absent, which aborts the whole durable
            // block.
            val views = payload.getJSONObject("savedCrmViews")
            objects(views.array("views")).forEach {
                referenced += "flow" to it.getJSONObject("scope").getString("flowId")
            }
        }
        // orderedIds name flows for crm:reorderFlows and cards for every other path.
        if (payload.has("orderedIds")) {
            val values = payload.getJSONArray("orderedIds")
            repeat(values.length()) { index ->
                referenced += (if (path == "crm:reorderFlows") "flow" else "card") to values.getString(index)
            }
        }
        payload.optJSONArray("automations")?.let(::objects)?.forEach { automation ->
            automation.optJSONObject("action")?.text("targetFlowId")
                ?.takeIf(String::isNotBlank)?.let { referenced += "flow" to it }
        }
        referenced.forEach { (kind, refId) -> enqueueCreation(pending, dependencies, kind, refId) }
        // One above what dao.sequence returns for this entity, or 1 when it returns null.
        // settleObvious compares these numbers to find earlier writes.
        val sequence = (dao.sequence(type, id) ?: 0L) + 1L
        val payloadText = payload.toString()
        val dependsOn = JSONArray(dependencies.toList()).toString()
        // dependsOn is stored as JSON array text. Every reader parses it back with JSONArray.
        val op = OutboxOperation(
            scope,
            operationId,
            type,
            id,
            path,
            sequence,
            payloadText,
            null,
            null,
            dependsOn,
            operationId,
            device,
        )
        // The operation is stored before any row points its tail at it.
        dao.putOperation(op)

        // Import and duplicate commands write no projection. Otherwise the caller's projection
        // wins, then the current row. When both are absent, no row is written.
        val next = if (path in UNPROJECTED) null else projected ?: current?.let { JSONObject(it.json) }
        if (next != null) {
            // Completing sets "completed" on task rows and "done" on any other type.
            when (path) {
                "crm:cancelActivity", "crm:cancelLeadTask" -> next.put("status", "canceled")
                "crm:completeActivity", "crm:completeLeadTask" -> next.put("status", if (type == "task") "completed" else "done")
                "crm:updateLeadTask", "crm:updateActivity" -> {
                    // getString throws when summary is missing, so these two paths require it in
                    // the payload.
                    next.put("summary", payload.getString("summary"))
                    if (payload.has("type")) {
                        next.put("activityType", payload.getString("type")).put("type", payload.getString("type"))
                    }
                    // dueAt is projected only when flowDateMillis returns a value.
                    payload.text("dueAt").let(::flowDateMillis)?.let { next.put("dueAt", it) }
                }
                "crm:updateNote" -> next.put("note", payload.getString("note"))
            }
            // The row keeps its remoteId and now tails this operation. The listed delete-style
            // paths hide it even when deleted is false.
            dao.put(
                FlowEntity(
                    type = type,
                    id = id,
                    remoteId = current?.remoteId,
                    json = next.toString(),
                    tail = operationId,
                    deleted = deleted || path in setOf(
                        "crm:deleteNote",
                        "crm:deleteActivity",
                        "crm:removeLeadTask",
                        "crm:detachTaskFromLead",
                        "crm:deleteCardAttachment",
                    ),
                ),
            )
        }
        // Emits a usage event when the move changes the lead's stage or flow compared with the
        // stored card row.
        if (path == "crm:reorderLeads") {
            val ordered = payload.array("orderedIds")
            val move = payload.optJSONObject("move")
            move?.let { currentMove ->
                dao.row("card", currentMove.text("leadId"))?.let { beforeMove ->
                    val old = JSONObject(beforeMove.json)
                    if (old.text("stage") != currentMove.text("stage") ||
                        old.text("flowId") != currentMove.text("flowId")
                    ) UsageEvents.cardMoved()
                }
            }
            // Positions are 1-based: the first id gets orderIndex 1. Ids with no local row are
            // skipped.
            repeat(ordered.length()) { index ->
                val projectedRow = dao.row("card", ordered.getString(index)) ?: return@repeat
                val value = JSONObject(projectedRow.json).put("orderIndex", index + 1)
                if (move != null && move.text("leadId") == projectedRow.id) {
                    value.put("flowId", move.getString("flowId")).put("stage", move.getString("stage"))
                }
                // projectionTail keeps an existing unacknowledged tail, so a card already waiting
                // on another write keeps pointing at it.
                dao.put(projectedRow.copy(json = value.toString(), tail = projectionTail(projectedRow, operationId)))
            }
        }
        // Ending or removing a task or activity clears it as the next step on every live card that
        // names it.
        if (path in setOf(
                "crm:completeLeadTask",
                "crm:completeActivity",
                "crm:cancelLeadTask",
                "crm:removeLeadTask",
                "crm:cancelActivity",
                "crm:deleteActivity",
            )
        ) {
            // A card may refer to the task by local id, server id or the payload's taskId, so all
            // three are matched.
            val removed = setOf(id, current?.remoteId, payload.text("taskId")).filterNot { it.isNullOrBlank() }
            dao.live("card").forEach { row ->
                val json = JSONObject(row.json)
                if (json.text("nextStepTaskId") in removed) {
                    dao.put(
                        row.copy(
                            json = json.put("nextStepTaskId", JSONObject.NULL).toString(),
                            tail = operationId,
                        ),
                    )
                }
            }
        }
        // Flow order is 0-based, unlike the 1-based orderIndex on leads, and the tail is
        // overwritten unconditionally.
        if (path == "crm:reorderFlows") {
            val ordered = payload.array("orderedIds")
            for (index in 0 until ordered.length()) {
                val projectedRow = dao.row("flow", ordered.getString(index)) ?: continue
                val value = JSONObject(projectedRow.json).put("order", index)
                dao.put(projectedRow.copy(json = value.toString(), tail = operationId))
            }
        }
        operationId
    }

    // Resolves the id as local and then remote. Unknown ids add nothing, and only the newest
    // pending creation of the row is added.
    private fun enqueueCreation(
        pending: List<OutboxOperation>,
        dependencies: MutableSet<String>,
        type: String,
        id: String,
    ) {
        val row = dao.row(type, id) ?: dao.byRemote(type, id).firstOrNull() ?: return
        pending.lastOrNull {
            it.entityType == type && it.entityId == row.id && it.command in CREATIONS
        }?.let { dependencies += it.operationId }
    }

    // Generates the local id, cleans the arguments, queues the creation and, for cards, may chain
    // a next-step task.
    fun create(type: String, args: JSONObject): String = db.durable {
        val id = UUID.randomUUID().toString()
        val fields = copyJson(args)
        fields.keys().asSequence().toList().forEach { key ->
            val value = fields.opt(key)
            // Strings other than body are trimmed. Blank ones are dropped, except name and title,
            // which are kept.
            if (value is String && key != "body") {
                if (value.isBlank() && key !in setOf("name", "title")) fields.remove(key)
                else fields.put(key, value.trim())
            }
        }
        // Card creations drop null fields. Date keys whose normalized value is JSONObject.NULL are
        // removed rather than sent.
        if (type == "card") {
            fields.keys().asSequence().toList().forEach { key ->
                if (fields.isNull(key)) fields.remove(key)
            }
            FLOW_DATE_KEYS.forEach { key ->
                if (fields.has(key)) {
                    val normalized = flowDateArg(fields.opt(key))
                    if (normalized == JSONObject.NULL) fields.remove(key)
                    else fields.put(key, normalized)
                }
            }
        }
        normalizeFields(fields)
        // __nextStep is removed before sending and used after the card is queued to create its
        // first task.
        val nextStep = fields.optJSONObject("__nextStep")
        fields.remove("__nextStep")
        // A separate copy, so the projection can hold normalized stages while fields keeps the
        // stages as given.
        val stored = copyJson(fields)
        if (type == "flow" && args.has("stages")) {
            stored.put("stages", JSONArray(normalizedStages(objects(args.array("stages")))))
            // Stages are paired by position. If the first given stage has id "a" and its
            // normalized form has id "s1", the map holds "a" to "s1". Ids without a mapping stay
            // as they are.
            val stageMap = objects(args.array("stages")).zip(objects(stored.array("stages"))) {
                old,
                    new,
                ->
                old.text("id") to new.text("id")
            }.toMap()
            // Automation stage references in fields are rewritten in place through the map, and
            // the same array is put into the projection.
            fields.optJSONArray("automations")?.let(::objects)?.forEach { automation ->
                automation.optJSONObject("trigger")?.optJSONArray("stageIds")?.let { values ->
                    repeat(values.length()) { index -> values.put(index, stageMap[values.getString(index)] ?: values.getString(index)) }
                }
                automation.optJSONObject("action")?.takeIf { it.has("stageId") }?.let {
                    it.put("stageId", stageMap[it.text("stageId")] ?: it.text("stageId"))
                }
            }
            if (fields.has("automations")) stored.put("automations", fields.getJSONArray("automations"))
        }
        // Any type other than flow or task is created as a lead.
        val path = when (type) {
            "flow" -> "crm:createFlow"
            "task" -> "tasks:create"
            else -> "crm:createLead"
        }
        // The projection adds _id, createdAt and updatedAt. now() is called once per timestamp.
        enqueue(
            type,
            id,
            path,
            fields,
            merge(
                stored,
                JSONObject()
                    .put("_id", id)
                    .put("createdAt", now())
                    .put("updatedAt", now()),
            ),
        )
        // The task's leadId makes its creation wait for this card's creation. The follow-up update
        // is queued after it and links the task as nextStepTaskId.
        if (type == "card" && nextStep != null) {
            val task = JSONObject()
                .put("title", nextStep.getString("title"))
                .put("body", "")
                .put("dueAt", nextStep.getLong("dueAt"))
                .put("activityType", nextStep.text("type", "todo"))
                .put("leadId", id)
            val taskId = create("task", task)
            update("card", id, JSONObject().put("nextStepTaskId", taskId))
        }
        id
    }.also {
        if (type == "flow") {
            // A blank presetId is reported as null.
            val presetId = args.optString("presetId").takeIf { id -> id.isNotBlank() }
            UsageEvents.flowCreated(presetId)
        }
    }

    // Queues an update and projects the merged row. For flows, stageMoves are also applied to the
    // flow's cards.
    fun update(type: String, id: String, input: JSONObject): String = db.durable {
        val fields = copyJson(input)
        if (fields.has("name")) fields.put("name", fields.text("name").trim())
        if (type == "card") {
            // Unlike create, a date that normalizes to JSONObject.NULL is kept, so an update can
            // clear a date.
            FLOW_DATE_KEYS.forEach { key ->
                if (fields.has(key)) fields.put(key, flowDateArg(fields.opt(key)))
            }
        }
        normalizeFields(fields)
        // Throws when the row does not exist locally.
        val entity = requireNotNull(dao.row(type, id))
        val path = if (type == "flow") "crm:updateFlow" else "crm:updateLead"
        // Flows send their fields flat beside the id. Cards wrap them in a patch object.
        val request = if (type == "flow") merge(fields, JSONObject().put("id", id)) else JSONObject().put("id", id).put("patch", fields)
        val moves = fields.optJSONArray("stageMoves")?.let(::objects).orEmpty()
        // The projection merges the changes over the current row, with stageMoves removed from it.
        // The flow request still carries them.
        val stored = merge(JSONObject(entity.json), fields).also { it.remove("stageMoves") }
        val operationId = enqueue(type, id, path, request, stored)
        if (moves.isNotEmpty()) {
            // Cards are found under both the flow's local and remote id. Each card takes the first
            // move whose "from" matches its stage.
            dao.children("card", listOfNotNull(id, entity.remoteId)).forEach { card ->
                val value = JSONObject(card.json)
                val move = moves.firstOrNull { it.text("from") == value.text("stage") }
                move?.text("to")?.let { stage ->
                    dao.put(
                        card.copy(
                            json = value.put("stage", stage).toString(),
                            tail = projectionTail(card, operationId),
                        ),
                    )
                }
            }
        }
        operationId
    }

    /**
     * Folds a note edit into the card's still-unsent note operation when there
     * is one, otherwise queues a new note update.
     */
    fun updateNote(id: String, note: String, base: String): String = db.durable {
        val entity = requireNotNull(dao.row("card", id))
        val last = entity.tail?.let(dao::operation)
        val lastPayload = last?.let { JSONObject(it.payload) }
        val lastPatch = lastPayload?.optJSONObject("patch")
        // Folding is allowed only for an untouched note-only patch: pending, never attempted, no
        // envelope, carrying _noteBase, with "note" as its only patch key.
        if (last != null && lastPayload != null && lastPatch != null &&
            last.command == "crm:updateLead" &&
            last.envelope == null && last.state == "pending" &&
            last.attempt == 0 && lastPayload.has("_noteBase") &&
            lastPatch.keys().asSequence().toList() == listOf("note")
        ) {
            lastPatch.put("note", note)
            dao.putOperation(last.copy(payload = lastPayload.toString()))
            // The folded operation keeps its original _noteBase, so the base stays the text the
            // first unsent edit started from.
            dao.put(entity.copy(json = JSONObject(entity.json).put("note", note).toString()))
            return@durable last.operationId
        }
        // The base text travels as a BodyCodec hash under _noteBase. That key is how queuedNotes
        // and updateNote recognise note writes.
        enqueue(
            "card",
            id,
            "crm:updateLead",
            JSONObject()
                .put("id", id)
                .put("patch", JSONObject().put("note", note))
                .put("_noteBase", BodyCodec.hash(base)),
            JSONObject(entity.json).put("note", note),
        )
    }

    // Counts every unacknowledged note write, including rejected or waiting ones, not only pending
    // ones.
    fun queuedNotes(): Int = dao.pending().count {
        it.command == "crm:updateLead" && it.state != "acknowledged" &&
            JSONObject(it.payload).has("_noteBase")
    }

    // Mutates the object in place. A required field is always marked enabled.
    private fun normalizeFields(payload: JSONObject) {
        payload.optJSONArray("fields")?.let(::objects)?.forEach { field ->
            listOf("key", "label", "type").forEach { key ->
                if (field.has(key)) field.put(key, field.text(key).trim())
            }
            if (field.has("label") && field.text("label").isBlank()) {
                field.remove("label")
            }
            if (field.optBoolean("required")) {
                field.put("enabled", true)
            }
            field.optJSONArray("options")?.let {
                repeat(it.length()) { index -> it.put(index, it.getString(index).trim()) }
            }
        }
        payload.optJSONArray("stages")?.let(::objects)?.forEach { stage ->
            stage.put("name", stage.text("name").trim())
        }
        payload.optJSONArray("customFields")?.let(::objects)?.forEach { field ->
            field.put("key", field.text("key").trim())
                .put("value", field.text("value").trim())
        }
        // Tags are trimmed, blanks are dropped and case-insensitive duplicates collapse to the
        // first. For example, ["VIP", " vip", "", "a"] becomes ["VIP", "a"].
        payload.optJSONArray("tags")?.let { tags ->
            payload.put(
                "tags",
                JSONArray(
                    (0 until tags.length())
                        .map { tags.getString(it).trim() }
                        .filter(String::isNotBlank)
                        .distinctBy { it.lowercase(Locale.getDefault()) },
                ),
            )
        }
    }

    // Has no durable block of its own, though enqueue opens one. Restoring passes deleted = false,
    // which makes the row visible again.
    fun trash(type: String, id: String, restore: Boolean = false) {
        val row = requireNotNull(dao.row(type, id))
        val path = when (type) {
            "flow" -> if (restore) "crm:restoreFlow" else "crm:archiveFlow"
            else -> if (restore) "crm:restoreLead" else "crm:deleteLead"
        }
        enqueue(type, id, path, JSONObject().put("id", id), JSONObject(row.json), !restore)
    }

    // Only a row already in trash can be purged. Otherwise the call throws not_in_trash.
    fun purge(type: String, id: String): String = db.durable {
        val row = requireNotNull(dao.row(type, id))
        if (!row.deleted) throw IllegalStateException("not_in_trash")
        val path = if (type == "flow") "crm:deleteFlow" else "crm:purgeLead"
        enqueue(type, id, path, JSONObject().put("id", id), JSONObject(row.json), deleted = true)
    }

    /**
     * Accepts one server trash listing and drops the settled local trash rows
     * the server no longer lists.
     */
    fun acceptTrash(flows: List<JSONObject>, cards: List<JSONObject>) = db.durable {
        flows.forEach { accept("flow", it) }
        cards.forEach { accept("card", it) }
        // Every listed item must carry _id. getString throws otherwise.
        val remoteIds = (flows + cards).mapTo(mutableSetOf()) { it.getString("_id") }
        // Drops trashed rows the listing omits, but only rows that have a server id and no
        // unacknowledged tail. Rows never synced or still waiting stay.
        dao.trashed()
            .filter { it.remoteId != null && it.remoteId !in remoteIds }
            .filter { row -> row.tail?.let { dao.operation(it)?.state == "acknowledged" } ?: true }
            .forEach { dao.remove(it.type, it.id) }
    }

    fun trashed(): List<FlowEntity> = dao.trashed()

    /** The row's unacknowledged permanent-delete operation, if its tail is one. */
    fun purgeOf(row: FlowEntity): OutboxOperation? = row.tail?.let(dao::operation)?.takeIf {
        it.command in PURGES && it.state != "acknowledged"
    }

    /** Re-arms one durable permanent deletion. */
    fun retryPurge(operationId: String) = db.durable {
        // Unknown ids, non-purge operations and acknowledged ones are left untouched.
        dao.operation(operationId)?.takeIf {
            it.command in PURGES && it.state != "acknowledged"
        }?.let {
            dao.putOperation(
                it.copy(state = "pending", retryAt = 0, lastError = null),
            )
        }
    }

    // Rows are matched by server id. A row seen for the first time uses the server id as its local
    // id.
    fun accept(type: String, remote: JSONObject) {
        val remoteId = remote.getString("_id")
        val existing = dao.byRemote(type, remoteId).firstOrNull()
        val id = existing?.id ?: remoteId
        // A tail whose operation is missing also counts as pending here.
        val pending = existing?.tail?.let { dao.operation(it)?.state != "acknowledged" } ?: false
        if (pending) {
            // Only the confirmed copy changes, so the local projection survives until its write
            // settles.
            dao.put(requireNotNull(existing).copy(confirmed = remote.toString()))
        } else {
            // A positive deletedAt or archivedAt hides the row. The existing tail is kept.
            val deleted = remote.optLong("deletedAt") > 0 || remote.optLong("archivedAt") > 0
            dao.put(FlowEntity(type, id, remoteId, remote.toString(), existing?.tail, deleted, confirmed = remote.toString()))
        }
    }

    fun acceptBatch(response: JSONObject) = db.durable {
        COLLECTIONS.forEach { (field, type) -> objects(response.array(field)).forEach { accept(type, it) } }
        // Server removals hide rows without deleting them, and only rows whose tail is
        // acknowledged or absent.
        listOf("removedLeadIds" to "card", "removedFlowIds" to "flow", "removedActivityIds" to "activity", "removedEventIds" to "event").forEach { (field, type) ->
            val ids = response.array(field)
            repeat(ids.length()) { index ->
                dao.byRemote(type, ids.getString(index)).forEach { row ->
                    if (row.tail?.let { dao.operation(it)?.state == "acknowledged" } ?: true) dao.put(row.copy(deleted = true))
                }
            }
        }
    }

    // Re-arms operations waiting on a retry timer or on authentication by clearing the timer and
    // resolution.
    fun retry() = db.durable {
        dao.pending().filter {
            it.state == "retry_wait" || it.state == "auth_required"
        }.forEach {
            dao.putOperation(it.copy(state = "pending", retryAt = 0, lastError = null))
        }
    }

    /**
     * For each unsent removal, retires the earlier operations on the same
     * entity when at least one of them was rejected and every one is a
     * rejected or still unsent non-creation. Refused text is kept as a
     * timeline note (cards only), and the removal then depends on that note.
     * Returns how many removals were settled.
     */
    fun settleObvious(): Int = db.durable {
        var settled = 0
        // Only removals that are pending and never attempted are candidates.
        dao.pending()
            .filter { it.command in REMOVALS && it.state == "pending" && it.attempt.toInt() == 0 }
            .forEach { removal ->
                val ops = dao.pending().filter {
                    it.entityType == removal.entityType && it.entityId == removal.entityId &&
                        it.sequence < removal.sequence
                }
                // A removal is settled only when at least one earlier write was rejected.
                if (ops.none { it.state == "rejected" }) return@forEach
                val obvious = ops.all {
                    it.command !in CREATIONS &&
                        (
                            it.state == "rejected" ||
                                (
                                    it.state == "pending" &&
                                        it.attempt.toInt() == 0
                                    )
                            )
                }
                if (!obvious) return@forEach
                val text = refusedText(ops.map { it.payload })
                // Text that must be preserved can only become a note on a card, so other types
                // with text are left alone.
                if (text != null && removal.entityType != "card") return@forEach
                val preserved = retire(ops, text)
                val removed = ops.map { it.operationId }.toSet()
                // The removal keeps only dependencies that were neither retired here nor already
                // acknowledged, plus the new note operation when there is one.
                val dependencies = JSONArray(removal.dependsOn)
                    .let { array -> List(array.length()) { array.getString(it) } }
                    .filterNot { it in removed }
                    .filterNot { dao.operation(it)?.state == "acknowledged" }
                dao.putOperation(
                    requireNotNull(dao.operation(removal.operationId)).copy(
                        dependsOn = JSONArray(
                            (dependencies + listOfNotNull(preserved)).distinct(),
                        ).toString(),
                    ),
                )
                settled += 1
            }
        settled
    }

    // Every op in the list is marked acknowledged. Callers always pass a non-empty list, which
    // ops.first() needs.
    private fun retire(ops: List<OutboxOperation>, text: String?): String? {
        ops.forEach {
            dao.putOperation(
                it.copy(
                    state = "acknowledged",
                    lastError = if (text == null) SUPERSEDED else KEPT_IN_LOG,
                ),
            )
        }
        val target = ops.first().entityId
        return text?.let {
            val operationId = UUID.randomUUID().toString()
            // The event's id is also its operation id. Its leadId makes the note wait for any
            // pending creation of the card.
            enqueue(
                "event",
                operationId,
                "crm:addNote",
                JSONObject().put("leadId", target).put("note", it),
                JSONObject()
                    .put("leadId", target)
                    .put("note", it)
                    .put("createdAt", System.currentTimeMillis())
                    .put("eventType", "note_added"),
            )
        }
    }

    /**
     * Retires one rejected card operation, keeping its refused text as a
     * timeline note, points its dependents at that note and rolls the row's
     * changed fields back to their confirmed values.
     */
    fun keepNoteInLog(operationId: String): Boolean = db.durable {
        // Only rejected card operations qualify. Anything else returns false.
        val removed = dao.operation(operationId)
            ?.takeIf { it.state == "rejected" && it.entityType == "card" }
            ?: return@durable false
        // A payload with no human-readable text returns false and changes nothing.
        val text = refusedText(listOf(removed.payload)) ?: return@durable false
        val preserved = requireNotNull(retire(listOf(removed), text))
        // Every pending operation that waited on the retired one now waits on the note instead.
        dao.pending().filter { dependent ->
            JSONArray(dependent.dependsOn).let { array ->
                (0 until array.length()).map { array.getString(it) }
            }.contains(operationId)
        }.forEach { dependent ->
            JSONArray(dependent.dependsOn).let { array ->
                List(array.length()) { array.getString(it) }
            }.map { if (it == operationId) preserved else it }.distinct().let { dependencies ->
                dao.putOperation(dependent.copy(dependsOn = JSONArray(dependencies).toString()))
            }
        }
        // A missing row still counts as success, since the operation is already retired.
        val entity = dao.row(removed.entityType, removed.entityId) ?: return@durable true
        entity.confirmed?.let { confirmedText ->
            val confirmed = JSONObject(confirmedText)
            // If the rejected write is still the newest, the whole row reverts to its confirmed
            // JSON.
            if (entity.tail == operationId) {
                dao.put(entity.copy(json = confirmed.toString()))
            } else {
                // Otherwise only the patch's keys revert. For example, a rejected {"note": "x"}
                // restores the confirmed note, or JSONObject.NULL if the confirmed JSON has no
                // note.
                val merged = JSONObject(entity.json)
                JSONObject(removed.payload).optJSONObject("patch")?.let { patch ->
                    patch.keys().forEach { merged.put(it, confirmed.opt(it) ?: JSONObject.NULL) }
                }
                dao.put(entity.copy(json = merged.toString()))
            }
        }
        true
    }

    // Keeps the row's tail when its operation exists and is not acknowledged. A missing operation
    // counts as settled, and the new id is used.
    private fun projectionTail(row: FlowEntity, uuid: String): String = row.tail?.takeUnless { dao.operation(it)?.state?.let { state -> state == "acknowledged" } ?: true } ?: uuid

    /** The pending operations that discarding the given one would take with it. */
    fun discardPlan(operationId: String): List<OutboxOperation> = discardPlan(dao.pending(), operationId)

    /**
     * Marks one pending change and its dependents as discarded, restores the
     * affected rows to their confirmed values and hides unconfirmed creations.
     */
    fun discard(operationId: String): List<OutboxOperation> = db.durable {
        // Nothing changes when the id is not among the pending operations.
        val discarded = discardPlan(operationId)
        if (discarded.isNotEmpty()) {
            val removed = discarded.map { it.operationId }.toSet()
            discarded.forEach {
                // Discarded operations are closed as acknowledged with resolution "discarded".
                dao.putOperation(it.copy(state = "acknowledged", lastError = "discarded"))
            }
            // The entity of the first discarded operation in pending order is always included
            // among the rows to restore.
            val first = discarded.first()
            val touched = first.entityType to first.entityId
            val creations = discarded.filter { it.command in CREATIONS }
                .map { it.entityType to it.entityId }.toSet()
            (dao.byTail(removed.toList()) + listOfNotNull(dao.row(touched.first, touched.second)) +
                creations.mapNotNull { (type, id) -> dao.row(type, id) }).distinctBy { it.type to it.id }
                .forEach { entity ->
                    val confirmedText = entity.confirmed
                    // Rows with a confirmed copy revert to it, and deletedAt or archivedAt decides
                    // whether they stay hidden.
                    if (confirmedText != null) {
                        val confirmed = JSONObject(confirmedText)
                        val deleted = confirmed.optLong("deletedAt") > 0 ||
                            confirmed.optLong("archivedAt") > 0
                        dao.put(entity.copy(json = confirmedText, deleted = deleted))
                    } else if ((entity.type to entity.id) in creations && entity.remoteId == null) {
                        dao.put(entity.copy(deleted = true))
                    }
                }
        }
        discarded
    }

    companion object {
        /**
         * Resolutions written by retire: SUPERSEDED when nothing was kept, KEPT_IN_LOG when the
         * text became a note.
         */
        const val SUPERSEDED = "superseded"
        const val KEPT_IN_LOG = "kept_in_log"
        val CREATES = setOf("crm:createFlow", "crm:createLead", "tasks:create")
        /**
         * Creation commands plus note creation. These start an entity's chain, and settleObvious
         * never retires them.
         */
        val CREATIONS = CREATES + "crm:addNote"
        val UNPROJECTED = setOf("crm:importLeads", "crm:duplicateFlow")
        val PURGES = setOf("crm:deleteFlow", "crm:purgeLead")
        /**
         * Commands that end an entity, whether trashing or purging.
         */
        val REMOVALS = setOf("crm:deleteLead", "crm:archiveFlow") + PURGES
        /**
         * Payload keys that refusedText never shows, because they hold ids or structure rather
         * than user text.
         */
        private val NOT_TEXT = setOf(
            "id", "requestId", "stage", "flowId", "leadId", "taskId",
            "ownerId", "nextStepTaskId", "stageMoves",
        )

        /**
         * Makes a single pass in pending order, so a dependent is caught only when something it
         * waits on is already collected. Dependents on other entities are followed only when the
         * selected op is a creation.
         */
        fun discardPlan(pending: List<OutboxOperation>, operationId: String): List<OutboxOperation> {
            val selected = pending.firstOrNull { it.operationId == operationId } ?: return emptyList()
            val ids = mutableSetOf(operationId)
            val directCreation = selected.command in CREATIONS
            pending.forEach { dependent ->
                if ((directCreation || (dependent.entityType == selected.entityType && dependent.entityId == selected.entityId)) &&
                    dependent.operationId !in ids && JSONArray(dependent.dependsOn).let { array ->
                        (0 until array.length()).any { array.getString(it) in ids }
                    }
                ) ids += dependent.operationId
            }
            return pending.filter { it.operationId in ids }
        }

        /**
         * Groups retained local drafts by their human labels for explicit user
         * review. Identifiers, ownership, and structural fields are omitted.
         */
        fun refusedText(payloads: List<String>): String? {
            // Keeps the order of first appearance. A later payload for the same key replaces the
            // value but keeps its place.
            val changes = linkedMapOf<String, Pair<String, String>>()
            payloads.forEach { rejectedPayload ->
                val payload = JSONObject(rejectedPayload)
                // Card updates carry a patch object. Other payloads are read flat.
                val patch = payload.optJSONObject("patch") ?: payload
                patch.keys().forEach { key ->
                    if (key.startsWith("_") || key in NOT_TEXT) return@forEach
                    when (val value = patch.get(key)) {
                        is String -> value.trim().takeIf(String::isNotEmpty)?.let {
                            changes[key] =
                                fieldLabel(key) to it
                        }
                        is JSONArray ->
                            if (key == "customFields") {
                                // Custom fields are keyed "custom:" plus their key and labelled by
                                // their label, falling back to the key.
                                objects(value).forEach { field ->
                                    field.text("value").trim().takeIf(String::isNotEmpty)?.let {
                                        changes["custom:" + field.text("key")] =
                                            field.text("label").ifBlank {
                                                field.text(
                                                    "key",
                                                )
                                            } to it
                                    }
                                }
                            } else {
                                // Non-string items and blanks are dropped, and the rest are joined
                                // with ", ".
                                List(value.length()) { value.opt(it) as? String }
                                    .mapNotNull { item -> item?.trim()?.takeIf(String::isNotEmpty) }
                                    .takeIf { items -> items.isNotEmpty() }
                                    ?.let { values ->
                                        changes[key] = fieldLabel(key) to values.joinToString(", ")
                                    }
                            }
                    }
                }
            }
            return changes.takeIf { it.isNotEmpty() }?.let {
                tr("Cambios que no se pudieron guardar:", "Changes that could not be saved:") + "\n" +
                    it.values.joinToString("\n") { (label, value) -> "$label: $value" }
            }
        }

        /**
         * Labels for name, note and nextStep are set here. All other keys use flowFieldLabel.
         */
        private fun fieldLabel(key: String) = when (key) {
            "name" -> tr("Nombre", "Name")
            "note" -> tr("Nota", "Note")
            "nextStep" -> tr("Siguiente paso", "Next step")
            else -> flowFieldLabel(key)
        }

        /**
         * Maps response array fields to local row types for acceptBatch.
         */
        val COLLECTIONS = listOf(
            "flows" to "flow",
            "leads" to "card",
            "activities" to "activity",
            "events" to "event",
        )
    }
}
