/*
 * Keeps a local CRM store of flows, cards, tasks, activities, events and links in step with a
 * server, both pulling and pushing. Pulling walks per-table change cursors, then takes full
 * snapshots, and loads per-card sections page by page. Pushing is done by drain, which takes
 * pending outbox operations whose dependencies are acknowledged. It seals each one into a hashed
 * envelope with local ids rewritten to server ids, claims it as "sending" in a transaction, sends
 * it and checks the response as a receipt. Acknowledgement, id mappings and returned rows are then
 * written in one durable transaction. Every remote step is bracketed by guard, so an account
 * switch mid-sync aborts before stale results are stored.
 */
package com.alrerix.android.flows

import com.alrerix.android.i18n.ServerErrors
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.IdMapping
import com.alrerix.android.local.OperationReceipt
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.SessionManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The active callback is polled before and after remote calls, and now supplies every timestamp
 * and retry deadline, so tests can fix the clock.
 */
class FlowsSynchronizer(private val store: FlowsStore, private val remote: FlowsRemote, private val active: () -> Boolean, private val now: () -> Long = { System.currentTimeMillis() }) {
    private val dao = store.dao
    // The same "account_changed" failure is thrown whether the switch happened before the request
    // or while it was in flight.
    private fun guard() { if (!active()) throw IllegalStateException("account_changed") }
    // Guarding after the call as well means a response fetched for the previous account is
    // discarded instead of being returned to a caller that would store it.
    private fun query(path: String, args: JSONObject): JSONObject = guard().let { remote.query(path, args).also { guard() } }

    fun refresh() {
        // Cursors for all four tables live in one preference object; a missing table reads as 0
        // through optLong, so a first run asks for everything.
        var cursors = JSONObject(dao.preference("cursors")?.json ?: "{}")
        while (true) {
            val args = JSONObject().put("limit", 200).also { body ->
                listOf("leads", "flows", "activities", "tasks").forEach { body.put(it + "After", cursors.optLong(it + "Cursor")) }
            }
            val delta = query("crm:listChangedSince", args)
            store.acceptBatch(delta)
            // A resync flag means the delta cannot be trusted on its own, so the full list is
            // applied on top of it before the cursors advance.
            if (delta.optBoolean("resync")) store.acceptBatch(query("crm:list", JSONObject()))
            // getLong throws if the server leaves out any of the four cursors, so a partial delta
            // never moves the saved position.
            val next = copyJson(cursors).also { next ->
                listOf("leads", "flows", "activities", "tasks").forEach { next.put(it + "Cursor", delta.getLong(it + "Cursor")) }
            }
            // If hasMore is set but no cursor moved, the same page would come back forever. For
            // example, {"leadsCursor":5,…} repeated twice fails here instead of looping.
            if (delta.optBoolean("hasMore") && next.toString() == cursors.toString()) throw IllegalStateException("cursor_stalled")
            // Saving after every page lets an interrupted refresh resume from the last page it
            // applied.
            store.preference("cursors", next)
            if (!delta.optBoolean("hasMore")) break
            cursors = next
        }
        // A full snapshot is applied after the delta loop even when nothing changed.
        store.acceptBatch(query("crm:list", JSONObject()))
        store.acceptPreferences(query("userPreferences:get", JSONObject()))
        loadLinks()
        FlowsRates().refresh(store)
        store.preference("sync", JSONObject().put("lastRefresh", now()))
    }

    fun loadHistory(flowId: String) {
        // An unknown flow id is a silent no-op.
        val flow = dao.row("flow", flowId) ?: return
        val batch = mutableListOf<JSONObject>()
        // Events buffered from several cards are committed in one durable transaction and the
        // buffer is emptied, so each event is written once.
        fun flush() { if (batch.isNotEmpty()) { store.db.durable { batch.forEach { store.accept("event", it) } }; batch.clear() } }
        // Cards are matched under both the local and remote flow id, and only cards the server
        // knows are queried.
        dao.children("card", listOfNotNull(flowId, flow.remoteId)).filter { it.remoteId != null }.forEach { card ->
            loadSection(resolve("card", card.id), "events") { batch.addAll(it) }
            // The size is checked only after a whole card, so one transaction can hold more than
            // 500 events, e.g. 480 buffered plus 300 from the next card gives 780.
            if (batch.size >= 500) flush()
        }
        flush()
    }

    fun loadTrash() {
        // queryList is not wrapped by query, so guard is called by hand between the two list
        // calls.
        guard()
        val flows = remote.queryList("crm:listArchivedFlows", JSONObject())
        guard()
        val leads = remote.queryList("crm:listArchived", JSONObject())
        guard()
        store.acceptTrash(objects(flows), objects(leads))
    }

    fun loadLinks() {
        val links = remote.queryList("entityLinks:listAllLinks", JSONObject())
        guard()
        // Accepting links and marking missing ones deleted happen in one transaction, so readers
        // never see half a link set.
        store.db.durable {
            val current = mutableSetOf<String>()
            objects(links).forEach { row ->
                val id = text(row, "linkId"); if (id.isBlank()) return@forEach; current.add(id)
                store.accept("link", JSONObject().put("_id", id).put("aType", text(row, "fromType")).put("aId", text(row, "fromId"))
                    .put("bType", text(row, "toType")).put("bId", text(row, "toId")).put("createdAt", row.opt("createdAt") ?: JSONObject.NULL))
            }
            // Links no longer on the server and without pending local changes are marked deleted.
            dao.live("link").filter { it.remoteId !in current && it.tail == null }.forEach { dao.put(it.copy(deleted = true)) }
        }
    }

    // Each page is committed in its own transaction, so rows from earlier pages stay stored if a
    // later page fails.
    private fun loadSection(id: String, section: String, type: String) = loadSection(id, section) { rows ->
        store.db.durable { rows.forEach { store.accept(type, it) } }
    }
    // Pages of 100 are requested until isDone; accept receives every page, including the final
    // one.
    private fun loadSection(id: String, section: String, accept: (List<JSONObject>) -> Unit) {
        // The first request sends JSON null as the cursor, which starts from the beginning.
        var cursor: Any = JSONObject.NULL
        val seen = mutableSetOf<Any>()
        do {
            val args = JSONObject().put("cardId", id).put("section", section).put("paginationOpts", JSONObject().put("numItems", 100).put("cursor", cursor))
            val page = query("crm:exportCardContextPage", args)
            accept(objects(page.getJSONArray("page")))
            if (page.getBoolean("isDone")) return
            cursor = page.getString("continueCursor")
            // A continuation cursor that was already seen means the server is repeating pages, so
            // the loop stops with "cursor_stalled".
            if (!seen.add(cursor)) throw IllegalStateException("cursor_stalled")
        } while (true)
    }

    fun loadContext(cardId: String) {
        val id = resolve("card", cardId)
        // Both link directions are stored under the same "link" type. resolve runs once, so a card
        // without a server id fails before any section is requested.
        listOf("tasks" to "task", "legacy_activities" to "activity", "events" to "event", "attachments" to "attachment", "links_from" to "link", "links_to" to "link").forEach { (section, type) ->
            loadSection(id, section, type)
        }
    }

    // Local UUIDs without a known remote id cannot be sent yet.
    private fun resolve(type: String, id: String): String = dao.row(type, id)?.remoteId ?: dao.mapping(type, id)?.remoteId
        ?: if (!UUID_PATTERN.matches(id)) id else throw IllegalStateException("dependency_unavailable")

    // Sealing happens once per operation. The envelope, with ids already resolved, is stored and
    // reused on every retry, so a resend always carries identical arguments.
    private fun seal(op: OutboxOperation): OutboxOperation {
        op.envelope?.let { envelope ->
            if (BodyCodec.hash(envelope) != op.envelopeHash) throw IllegalStateException("sealed_envelope_changed")
            return op
        }
        // Only the payload copy is rewritten; any id that resolve cannot map throws
        // "dependency_unavailable", which drain treats as a rejection.
        val args = JSONObject(op.payload)
        listOf("id" to op.entityType, "flowId" to "flow", "leadId" to "card", "taskId" to "task", "sourceCardId" to "card", "cardId" to "card", "eventId" to "event").forEach { (k, type) ->
            if (args.has(k)) args.put(k, resolve(type, args.getString(k)))
        }
        args.optJSONObject("patch")?.let { patch ->
            listOf("flowId" to "flow", "nextStepTaskId" to "task").forEach { (k, type) ->
                if (patch.has(k) && !patch.isNull(k)) patch.put(k, resolve(type, patch.getString(k)))
            }
        }
        // The same orderedIds key holds card ids for crm:reorderLeads and flow ids for every other
        // command.
        args.optJSONArray("orderedIds")?.let { ids -> for (index in 0 until ids.length()) ids.put(index, resolve(if (op.command == "crm:reorderLeads") "card" else "flow", ids.getString(index))) }
        args.optJSONArray("leads")?.let { leads -> objects(leads).forEach { if (it.has("flowId")) it.put("flowId", resolve("flow", it.getString("flowId"))) } }
        args.optJSONObject("move")?.let { it.put("leadId", resolve("card", it.getString("leadId"))); it.put("flowId", resolve("flow", it.getString("flowId"))) }
        if (op.command == "userPreferences:applyFavoriteOps") objects(array(args, "ops")).forEach {
            val id = it.getString("id")
            // Favorite ids with the "entity:lead:" prefix keep that prefix around the resolved
            // card id; all other favorite ids are treated as flow ids.
            if (id.startsWith("entity:lead:")) it.put("id", "entity:lead:" + resolve("card", id.removePrefix("entity:lead:")))
            else it.put("id", resolve("flow", id))
        }
        if (op.command == "userPreferences:mergeSavedCrmViews") objects(array(args.getJSONObject("savedCrmViews"), "views")).forEach { view ->
            view.getJSONObject("scope").let { it.put("flowId", resolve("flow", it.getString("flowId"))) }
        }
        args.optJSONArray("automations")?.let { rules -> objects(rules).forEach { it.optJSONObject("action")?.takeIf { action -> action.has("targetFlowId") }?.let { action -> action.put("targetFlowId", resolve("flow", action.getString("targetFlowId"))) } } }
        // Stage ids and tones are stripped only when creating a flow.
        if (op.command == "crm:createFlow") args.optJSONArray("stages")?.let { stages -> objects(stages).forEach { it.remove("id"); it.remove("tone") } }
        // The server is asked for a receipt on every crm command except these two, and drain
        // verifies the response against it.
        if (op.command.startsWith("crm:") && op.command !in setOf("crm:retryAutomationRun", "crm:deleteCardAttachment")) args.put("withReceipt", true)
        // The note base is taken out of the sent arguments and kept in the envelope, where drain
        // reads it back for the concurrent-edit check.
        val noteBase = args.remove("_noteBase")
        val stored = JSONObject()
            .put("noteBase", noteBase ?: JSONObject.NULL)
            .put("scope", store.scope.key()).put("operationId", op.operationId).put("sequence", op.sequence)
            .put("path", op.command).put("args", args).toString()
        // The sealed copy is persisted before anything is sent, so a crash after this point reuses
        // the same envelope.
        val sealed = op.copy(envelope = stored, envelopeHash = BodyCodec.hash(stored))
        store.db.durable { dao.putOperation(sealed) }
        return sealed
    }

    // Finds the server row that a create produced by matching the operation id against the request
    // id echoed in the response.
    private fun creationRow(op: OutboxOperation, response: JSONObject): JSONObject? {
        // tasks:create returns the task itself, and it counts only if it echoes this operation id
        // and carries an _id.
        if (op.command == "tasks:create") return response.takeIf { text(it, "requestId") == op.operationId && it.has("_id") }
        val rows = objects(array(response, if (op.entityType == "flow") "flows" else "leads"))
        // Flows echo the id as creationRequestId and leads as requestId.
        val requestKey = if (op.entityType == "flow") "creationRequestId" else "requestId"
        return rows.firstOrNull { text(it, requestKey) == op.operationId }
    }

    // Returns a synthetic removal response only when the id appears in neither the live list nor
    // the archived list; otherwise null.
    private fun purged(op: OutboxOperation, args: JSONObject): JSONObject? {
        val id = args.getString("id"); val flow = op.command == "crm:deleteFlow"
        val active = objects(array(query("crm:list", JSONObject()), if (flow) "flows" else "leads"))
        val archived = objects(remote.queryList(if (flow) "crm:listArchivedFlows" else "crm:listArchived", JSONObject()))
        // guard follows the unwrapped queryList call so an account switch still aborts here.
        guard(); if ((active + archived).any { text(it, "_id") == id }) return null
        return JSONObject().put(if (flow) "removedFlowIds" else "removedLeadIds", JSONArray().put(id))
    }

    // Accepts a note edit if the server note already equals the new note or still hashes to the
    // base the edit started from.
    private fun noteStillOurs(op: OutboxOperation, args: JSONObject, base: String) {
        val current = JSONObject().put("id", args.getString("id")).let { query("crm:getLead", it) }
        val note = text(current, "note"); val patch = args.getJSONObject("patch")
        if (note == text(patch, "note") || BodyCodec.hash(note) == base) return
        val durable = dao.acknowledged(op.entityType, op.entityId, op.command)
        // Otherwise the note from the most recent acknowledged patch of the same command and
        // entity is taken as this device's own earlier write.
        val acknowledged = durable.mapNotNull { JSONObject(it.payload).optJSONObject("patch")?.takeIf { value -> value.has("note") }?.let { value -> text(value, "note") } }.lastOrNull()
        // Any other server note was written elsewhere; this IllegalArgumentException makes drain
        // reject the operation.
        if (acknowledged != note) throw IllegalArgumentException("concurrent_change")
    }

    // Returns the earliest time a waiting operation becomes due, or null when nothing is waiting.
    fun drain(): Long? {
        var wake: Long? = null
        store.settleObvious()
        dao.pending().forEach { candidate ->
            guard(); if (candidate.state in setOf("needs_resolution", "rejected")) return@forEach
            // Not-yet-due operations are skipped but still pull the wake time earlier.
            if (candidate.retryAt > now()) { wake = minOf(wake ?: Long.MAX_VALUE, candidate.retryAt); return@forEach }
            val dependencies = JSONArray(candidate.dependsOn)
            // A dependency that is missing has a null state, so it blocks just like one that is
            // still unacknowledged.
            if ((0 until dependencies.length()).any { dao.operation(dependencies.getString(it))?.state != "acknowledged" }) return@forEach
            var op = candidate
            try {
                op = seal(op)
                // An interrupted send of a command that is not safe to replay needs manual resolution.
                if (op.state == "sending" && op.command !in FlowsStore.CREATES && op.command !in SAFE_REPLAY) {
                    store.db.durable { dao.putOperation(op.copy(state = "needs_resolution", lastError = "uncertain_receipt")) }
                    return@forEach
                }
                // Bumping the attempt and setting "sending" before the request is what marks a
                // send as interrupted if the process dies mid-flight.
                op = op.copy(state = "sending", attempt = op.attempt + 1)
                // The claim re-reads the operation in a transaction and commits only if its
                // dependencies are unchanged and acknowledged and it is not yet acknowledged, so a
                // concurrent edit or completion makes this pass skip it.
                val claimed = store.db.durable {
                    val current = dao.operation(op.operationId)
                    val resolved = current != null && current.dependsOn == candidate.dependsOn && current.state != "acknowledged"
                        && JSONArray(current.dependsOn).let { array -> (0 until array.length()).all { dao.operation(array.getString(it))?.state == "acknowledged" } }
                    if (resolved) dao.putOperation(op); resolved
                }
                if (!claimed) return@forEach
                guard()
                val body = JSONObject(requireNotNull(op.envelope))
                val args = body.getJSONObject("args")
                // Stored bases that are blank or read back as "null" mean no note check applies.
                body.optString("noteBase").takeUnless { it.isBlank() || it == "null" }?.let { noteStillOurs(op, args, it) }
                // On a retried attach, if the task already points at the lead, the earlier attempt
                // landed. A snapshot is used as the response instead of attaching again; a failed
                // lookup falls back to mutating.
                val response = if (op.command == "crm:attachTaskToLead" && op.attempt > 1) {
                    val stored = runCatching { text(query("tasks:get", JSONObject().put("id", args.getString("taskId"))), "leadId") }.getOrNull()
                    guard()
                    if (stored == args.getString("leadId")) query("crm:list", JSONObject()) else mutate(op, args)
                } else mutate(op, args)
                guard()
                val creation = op.command in FlowsStore.CREATES
                // A create whose response lacks the row is looked up again in a fresh list, except
                // for tasks, which have no list fallback here.
                val createdRow = if (creation) creationRow(op, response) ?: if (op.entityType != "task") creationRow(op, query("crm:list", JSONObject())) else null else null
                if (creation && createdRow == null) throw IllegalStateException("receipt_unverified")
                createdRow?.let {
                    // The created row must contain what was sent, minus the request and receipt
                    // flags that the server does not store.
                    val expected = args.withStoredDates().apply { remove("requestId"); remove("withReceipt") }
                    if (!FlowsReceipts.contains(it, expected)) throw IllegalStateException("creation_payload_mismatch")
                }
                var verified = response
                if (!creation && !FlowsReceipts.verified(op.command, args, response)) {
                    // Replay-safe commands may be checked against a fresh snapshot.
                    if (op.command in SAFE_REPLAY && op.command.startsWith("crm:")) verified = query("crm:list", JSONObject())
                    if (!FlowsReceipts.verified(op.command, args, verified)) throw IllegalStateException("receipt_unverified")
                }
                store.db.durable {
                    // The remote id comes from the created row first, then from the existing local
                    // row, and finally falls back to the operation's own entity id.
                    val remote = createdRow?.getString("_id") ?: dao.row(op.entityType, op.entityId)?.remoteId ?: op.entityId
                    dao.putReceipt(OperationReceipt(store.scope, op.operationId, response.toString(), remote, null, op.sequence, now()))
                    dao.putOperation(op.copy(state = "acknowledged", lastError = null))
                    // When the local row's tail is a later operation, its pending JSON is kept;
                    // otherwise the server row replaces it. The server row is always kept as the
                    // payload.
                    if (createdRow != null) {
                        dao.putMapping(IdMapping(store.scope, op.entityType, op.entityId, remote))
                        dao.row(op.entityType, op.entityId)?.let { current ->
                            dao.put(FlowEntity(op.entityType, op.entityId, remote, current.json?.takeIf { current.tail != op.operationId } ?: createdRow.toString(), current.tail, current.deleted, confirmed = createdRow.toString()))
                        } ?: dao.put(FlowEntity(op.entityType, op.entityId, remote, createdRow.toString(), null, confirmed = createdRow.toString()))
                    }
                    store.acceptBatch(verified)
                    // Purged entities are removed locally, along with every card whose remote id
                    // the response lists as removed.
                    if (op.command in FlowsStore.PURGES) {
                        dao.remove(op.entityType, op.entityId)
                        val removed = array(verified, "removedLeadIds")
                        for (index in 0 until removed.length()) dao.byRemote("card", removed.getString(index)).forEach { dao.remove("card", it.id) }
                    }
                    response.optJSONObject("importSummary")?.let { store.preference("import", it.put("operationId", op.operationId)) }
                    if (op.command == "crm:addNote") {
                        // The server event is matched by lead and trimmed text. It is removed
                        // under its own id and re-stored under the local event id, so the note is
                        // not shown twice.
                        val event = objects(array(verified, "events")).firstOrNull { text(it, "leadId") == text(args, "leadId") && text(it, "note") == text(args, "note").trim() }
                        if (event != null) {
                            val current = dao.row("event", op.entityId)
                            dao.remove("event", event.getString("_id"))
                            dao.putMapping(IdMapping(store.scope, "event", op.entityId, event.getString("_id")))
                            dao.put(FlowEntity("event", op.entityId, event.getString("_id"), current?.takeIf { it.tail != op.operationId }?.json ?: event.toString(), current?.tail))
                        }
                    }
                    if (op.entityType == "task") {
                        // A task's status is projected from the matching activity only while this
                        // operation is still the row's newest change, and "done" is mapped to
                        // "completed".
                        val activity = objects(array(verified, "activities")).firstOrNull { text(it, "taskId") == remote }
                        if (activity != null) dao.row("task", op.entityId)?.takeIf { it.tail == op.operationId }?.let { current ->
                            val status = text(activity, "status"); val projected = merge(JSONObject(current.json!!), JSONObject().put("status", if (status == "done") "completed" else status))
                            dao.put(current.copy(json = projected.toString()))
                        }
                    }
                }
            } catch (auth: SessionManager.SessionExpiredException) {
                // An expired session stops the whole drain after marking the operation, instead of
                // failing the operations behind it one by one.
                store.db.durable { dao.putOperation(op.copy(state = "auth_required", lastError = "auth_required")) }
                throw auth
            } catch (t: Exception) {
                // After a claim, op.state is "sending", so any non-create, non-replayable command
                // that fails past that point counts as nonReplay.
                val nonReplay = op.state == "sending" && op.command !in FlowsStore.CREATES && op.command !in SAFE_REPLAY
                val code = (t as? ConvexClient.ConvexException)?.code
                val status = t is ConvexClient.NotSignedInException
                val retryable = code?.let { it == 429 || it >= 500 } == true
                // For example, a 503 on crm:addNote after claiming becomes needs_resolution, a 503
                // on crm:updateLead becomes retry_wait, any 429 waits, and a 404 is rejected.
                val state = when {
                    status -> "auth_required"
                    retryable && (code == 429 || !nonReplay) -> "retry_wait"
                    code != null && !retryable || t is IllegalArgumentException || t is IllegalStateException && t.message == "dependency_unavailable" -> "rejected"
                    nonReplay -> "needs_resolution"
                    else -> "retry_wait"
                }
                // Backoff doubles per attempt and is capped at eight shifts, e.g. attempt 1 gives
                // 2 000 ms, attempt 3 gives 8 000 ms and attempt 8 or more gives 256 000 ms. A
                // longer server retry-after wins.
                val backoff = 1_000L shl minOf(op.attempt, 8)
                val retryAt = now() + maxOf(backoff, (t as? ConvexClient.ConvexException)?.retryAfterMillis ?: 0L)
                // Non-replayable failures store a fixed code, since whether the server applied
                // them is unknown; other messages are cut to 300 characters.
                val message = if (nonReplay) "uncertain_receipt" else ServerErrors.stored(t) ?: t.message?.take(300)
                store.db.durable { dao.putOperation(op.copy(state = state, retryAt = retryAt, lastError = message)) }
                // Only waiting operations affect the wake time, even though retryAt is stored for
                // every state.
                if (state == "retry_wait") wake = minOf(wake ?: Long.MAX_VALUE, retryAt)
                store.preference("sync", JSONObject().put("error", t.message ?: "sync_failed"))
            }
        }
        return wake
    }

    // A failed purge counts as done when the row is gone from both live and archived lists.
    private fun mutate(op: OutboxOperation, args: JSONObject): JSONObject =
        try { remote.mutate(op.command, args) }
        catch (t: ConvexClient.ConvexException) { if (op.command !in FlowsStore.PURGES) throw t; purged(op, args) ?: throw t }

    // Id rules and the replay list used by seal, resolve and drain.
    companion object {
        /**
         * Matches only lowercase 36-character ids; resolve passes anything else through unchanged
         * as a server id.
         */
        private val UUID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f-]{27}")
        // Commands that may be sent again after an interrupted attempt.
        private val SAFE_REPLAY = setOf("crm:updateFlow","crm:updateLead","crm:deleteLead","crm:restoreLead","crm:archiveFlow","crm:restoreFlow","crm:deleteFlow","crm:purgeLead","crm:reorderFlows","crm:reorderLeads","crm:completeLeadTask","crm:attachTaskToLead","crm:detachTaskFromLead","crm:importLeads","userPreferences:applyFavoriteOps","userPreferences:mergeSavedCrmViews")
    }
}
