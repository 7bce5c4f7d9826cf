/*
 * Keeps a local store of tasks and task projects in step with a remote backend in both directions.
 * refresh() pulls projects, active and archived tasks, favorites, work sessions and lead-based
 * origin labels into the store, then records a notice and the first blocking outbox error. drain()
 * pushes queued task and project outbox operations. prepare() freezes each one into a hashed
 * envelope, which is checked against the server, sent, read back and verified, and only then
 * acknowledged together with its receipt and id mapping in one durable transaction. Failures are
 * sorted into retry, resolution or auth states on both the operation and its row. Every remote
 * step is bracketed by checkActive(), so an account change stops the work mid-way.
 */
package com.alrerix.android.local

import android.util.Log
import com.alrerix.android.i18n.ServerErrors
import com.alrerix.android.net.ConvexClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The active callback is polled before and after remote calls, so results are never written while
 * another account is active. Outbox, receipt, mapping and sync-state rows go through dao, taken
 * from store.notes. Task and project rows go through store.dao.
 */
internal class TasksSynchronizer(
    val store: LocalTasksStore,
    private val remote: TasksRemote,
    private val active: () -> Boolean,
) {
    private val dao = store.notes.dao
    /**
     * Throws IllegalStateException("account_mismatch"). In drain() the catch block maps any
     * failure seen while inactive to "auth_required", whatever its message.
     */
    private fun checkActive() {
        if (!active()) throw IllegalStateException("account_mismatch")
    }

    /**
     * Projects are accepted before tasks. Sessions and origins are refreshed only after that,
     * because both look up task rows already in the store. Any exception, including an account
     * switch, aborts the rest of the refresh.
     */
    fun refresh() {
        checkActive()
        // Snapshot taken before the listing, so forgetMissingProjects can compare the projects
        // confirmed earlier with the ids seen in this listing.
        val old = store.confirmedProjects()
        val fresh = mutableSetOf<String>()
        val projectRows = remote.array("taskProjects:listTaskProjects")
        projectRows.forEachObject {
            checkActive()
            fresh += it.getString("_id")
            store.acceptProject(it)
        }
        store.forgetMissingProjects(old, fresh)
        val limit = 2_000
        val activeRows = remote.array("tasks:list", JSONObject().put("limit", limit))
        activeRows.forEachObject {
            checkActive()
            store.acceptTask(it)
        }
        // Archived tasks are fetched without a limit and go through the same acceptTask path as
        // active ones.
        remote.array("tasks:listArchived").forEachObject {
            checkActive()
            store.acceptTask(it)
        }
        store.notes.recordState("tasksNotice", if (activeRows.length() >= limit) "partial_catalog" else "")
        checkActive()
        // A missing favoriteFolderIds field becomes an empty array, so acceptFavorites receives an
        // empty set.
        val favoritePayload = remote.query("userPreferences:get", JSONObject())
            .optJSONArray("favoriteFolderIds") ?: JSONArray()
        checkActive()
        store.acceptFavorites((0 until favoritePayload.length()).map {
            favoritePayload.getString(it)
        }.toSet())
        refreshSessions()
        refreshOrigins()
        store.migrateLegacySessions()
        // Picks the first pending task or project operation stuck in a state that needs the user,
        // skipping ones marked "resolved_locally". Its lastError becomes tasksError. When there is
        // none, an empty string clears the earlier error. Operations in "retry_wait" never count
        // as blocked here.
        val blocked = dao.pending().firstOrNull {
            it.entityType in setOf("task", "taskProject") &&
                it.state in setOf("needs_resolution", "rejected_preserved", "auth_required") &&
                it.lastError != "resolved_locally"
        }
        store.notes.recordState("tasksError", blocked?.lastError.orEmpty())
    }

    /**
     * Fetches at most SESSION_PAGES_PER_REFRESH pages after the saved cursor. Each page is applied
     * in its own durable transaction, so a failure on a later page keeps the earlier pages and
     * their cursor.
     */
    private fun refreshSessions() {
        // Sessions that cannot yet be attached to a local task are kept in
        // "taskSessionsWaiting", so the cursor can advance past them.
        var cursor = dao.syncState("taskSessionsCursor")?.value?.toLongOrNull() ?: 0L
        repeat(SESSION_PAGES_PER_REFRESH) {
            checkActive()
            val page = remote.query(
                "tasks:listSessionsSince",
                JSONObject().put("after", cursor),
            )
            checkActive()
            // A page without a sessions array still re-matches the waiting sessions and advances
            // the cursor. Sessions held back on earlier refreshes can attach here once their task
            // has arrived.
            val sessions = page.optJSONArray("sessions")?.objects() ?: emptyList()
            store.db.durable {
                // The waiting sessions are stored in the same transaction as
                // the cursor.
                val waiting = dao.syncState("taskSessionsWaiting")
                    ?.value
                    ?.takeIf { it.isNotBlank() }
                    .let { JSONObject(it ?: "{}") }
                // Keyed by session _id, so a session delivered twice replaces its earlier copy
                // instead of being added twice.
                sessions.forEach { waiting.put(it.optString("_id"), it) }
                val byTask = waiting.keys()
                    .asSequence()
                    .map { waiting.getJSONObject(it) }
                    .groupBy { it.optString("taskId") }
                // Only groups whose taskId equals a local task's remoteId are handed over and
                // removed from the waiting map. The rest stay waiting for a later refresh.
                store.dao.tasks().forEach { task ->
                    byTask[task.remoteId]?.let { group ->
                        store.acceptSessions(task.id, group)
                        group.forEach { waiting.remove(it.optString("_id")) }
                    }
                }
                dao.putSyncState(
                    SyncState(
                        store.scope,
                        "taskSessionsWaiting",
                        waiting.toString(),
                    ),
                )
                // A page without a cursor leaves the cursor where it was.
                cursor = page.optLong("cursor", cursor)
                dao.putSyncState(
                    SyncState(
                        store.scope,
                        "taskSessionsCursor",
                        cursor.toString(),
                    ),
                )
            }
            // A missing or false hasMore ends the loop. Otherwise paging continues until the page
            // limit, and the remaining pages are left for the next refresh.
            if (!page.optBoolean("hasMore")) return
        }
    }

    /*
     * Resolves the origin label ("project · lead") of each task that carries a
     * lead id, using incremental CRM lead changes. An unreadable lead card is
     * stored empty and never blocks sync.
     */
    private fun refreshOrigins() {
        // Reads the current head of lead changes. It is used as the starting cursor when none is
        // saved, or after a resync, so later refreshes only ask for changes after it.
        fun watermark(): Long =
            remote.query("crm:syncHead", JSONObject()).optLong("leadsWatermark")

        // Loaded once up front and reused for every task in the labelling loop at the end.
        val projects = store.dao.projects().map { store.project(it) }
        val leadIds = store.dao.tasks().mapNotNull {
            // Only tasks whose stored json carries a leadId contribute. The set collapses tasks
            // that share a lead.
            stringOrNull(JSONObject(it.json), "leadId")
        }.toSet()
        // With no lead-bearing task, nothing is fetched or saved, and existing _waOrigin values
        // are left as they are.
        if (leadIds.isEmpty()) return
        val state = dao.syncState("taskOriginCards")
        val saved = state?.value?.let(::JSONObject)
        var cards = saved?.optJSONObject("cards") ?: JSONObject()
        var cursor = saved?.optLong("cursor", -1L) ?: -1L
        if (cursor >= 0L) {
            // At most 20 change pages per refresh. Any further changes are picked up from the
            // saved cursor next time.
            for (page in 0 until 20) {
                checkActive()
                // 9007199254740991 is the largest integer a double holds exactly.
                val changes = remote.query(
                    "crm:listChangedSince",
                    JSONObject()
                        .put("leadsAfter", cursor)
                        .put("flowsAfter", 9_007_199_254_740_991L)
                        .put("activitiesAfter", 9_007_199_254_740_991L)
                        .put("tasksAfter", 9_007_199_254_740_991L),
                )
                // A resync answer drops every cached card and restarts from the head. Every lead
                // id is then fetched one by one below.
                if (changes.optBoolean("resync")) {
                    cards = JSONObject()
                    cursor = watermark()
                    break
                }
                changes.optJSONArray("leads")?.objects()?.forEach {
                    val id = it.optString("_id")
                    // Only leads that already have a cached card are updated. Unknown leads in the
                    // feed are ignored, and new ones are fetched individually below.
                    if (cards.has(id)) {
                        cards.put(id, JSONObject()
                            .put("name", it.optString("name"))
                            .put("flowId", it.optString("flowId")))
                    }
                }
                cursor = changes.optLong("leadsCursor", cursor)
                if (!changes.optBoolean("hasMore")) break
            }
        } else cursor = watermark()
        // Leads that still have no card, either new or dropped by a resync, are fetched one at a
        // time.
        leadIds
            .filterNot(cards::has)
            .forEach { id ->
                checkActive()
                // Only a definite "card not readable" answer may map to an
                // empty origin row. Rate limits, server failures and transport
                // failures reach the failure classifier unchanged.
                val lead = try {
                    remote.query("crm:getLead", JSONObject().put("id", id))
                } catch (error: ConvexClient.ConvexException) {
                    // A 429 or any 5xx code is rethrown and aborts the refresh. Any other code,
                    // for example 403, is logged and stored as an empty card. Because cards.has
                    // then holds, the lead is not fetched again on later refreshes.
                    if (error.code == 429 || error.code >= 500) throw error
                    Log.w("TasksSync", "Flow card of a task is not readable", error)
                    null
                }
                cards.put(
                    id,
                    JSONObject()
                        .put("name", lead?.optString("name").orEmpty())
                        .put("flowId", lead?.optString("flowId").orEmpty()),
                )
            }
        // Cursor and cards are saved together in one value. An exception earlier in this method
        // leaves the previous saved state untouched.
        checkActive()
        store.notes.recordState(
            "taskOriginCards",
            JSONObject()
                .put("cursor", cursor)
                .put("cards", cards)
                .toString(),
        )
        // Builds "project · lead" for each task. For example, a card with flowId "f1" and name
        // "Acme", plus a project named "Sales" whose mirrorFlowId is "f1", gives "Sales · Acme".
        // With no matching project it gives just "Acme". When both parts are blank, null is
        // stored, which clears _waOrigin.
        store.dao.tasks().forEach { task ->
            val json = JSONObject(task.json)
            val leadId = stringOrNull(json, "leadId") ?: return@forEach
            val card = cards.optJSONObject(leadId)
            val flowId = card?.let { stringOrNull(it, "flowId") }
            // Prefers the project whose config mirrors the lead's flow. Without a flowId, it falls
            // back to the task's own project, but only when that project is a system mirror. The
            // fallback compares the task's projectId with the local id.
            val mirror = projects.firstOrNull {
                flowId != null && JSONObject(it.configJson).optString("mirrorFlowId") == flowId
            } ?: projects.firstOrNull {
                it.id == stringOrNull(json, "projectId") && it.isSystemMirror
            }
            val project = mirror?.name?.takeIf(String::isNotBlank)
            val leadName = card?.optString("name")?.trim()?.takeIf { it.isNotBlank() }
            val origin = listOfNotNull(project, leadName).joinToString(" · ")
            store.setLocal(task.id, "_waOrigin", origin.takeIf(String::isNotBlank))
        }
    }

    /**
     * Runs inside one transaction and reloads the operation by id, because the caller's copy may
     * be stale. An operation that already has an envelope is returned unchanged once its hash
     * checks out, so a retry sends exactly the same bytes and operationId. A changed envelope
     * fails check() with IllegalStateException.
     */
    private fun prepare(candidate: OutboxOperation): OutboxOperation = store.db.durable {
        val current = requireNotNull(dao.operation(candidate.operationId))
        current.envelope?.let {
            check(BodyCodec.hash(it) == current.envelopeHash)
            return@durable current
        }
        // Internal markers are stripped from the payload before sending. _base is kept aside as
        // the expected server state, and bodyChanged decides whether the body is attached below.
        val args = JSONObject(current.payload)
        val base = args.optJSONObject("_base")
        args.remove("_base")
        val bodyChanged = args.optBoolean("bodyChanged")
        args.remove("bodyChanged")
        args.remove("_legacyRetry")
        args.remove("_useExisting")
        if (current.entityType == "task") {
            if (current.command == "create") {
                args.put("requestId", current.operationId)
            } else if (current.command != "reorder") {
                // Local ids are translated to remote ids. A task without a remote id yet fails
                // with "dependency_unavailable" instead of being sent.
                val taskId = store.dao.task(current.entityId)?.remoteId
                    ?: throw IllegalArgumentException("dependency_unavailable")
                args.put("id", taskId)
            }
            stringOrNull(args, "projectId")?.let { localProject ->
                val projectId = store.dao.project(localProject)?.remoteId
                    ?: throw IllegalArgumentException("dependency_unavailable")
                args.put("projectId", projectId)
            }
            args.optJSONArray("orderedIds")?.let { ids ->
                args.put("orderedIds", JSONArray((0 until ids.length()).mapNotNull {
                    store.dao.task(ids.getString(it))?.remoteId
                }))
            }
            // Only creates and body edits carry the full local body.
            if (current.command == "create" || bodyChanged) {
                // requireNotNull throws IllegalArgumentException when the operation has no
                // bodyRef.
                args.put("body", store.notes.body(requireNotNull(current.bodyRef)))
            }
            // Commands in TASK_SESSION_COMMANDS send the task's remote id under taskId instead of
            // id.
            if (current.command in TASK_SESSION_COMMANDS) {
                args.put("taskId", args.remove("id"))
            }
            if (current.command == "sessionStop") {
                // A stop needs the remote id of the session it ends.
                val task = requireNotNull(store.dao.task(current.entityId))
                val sessions = JSONObject(task.json).optJSONArray("_waSessions") ?: JSONArray()
                val session = (0 until sessions.length())
                    .map { sessions.getJSONObject(it) }
                    .firstOrNull { it.optString("requestId") == args.getString("requestId") }
                val remoteSessionId = session?.optString("remoteId")?.takeIf { it.isNotBlank() }
                    ?: throw IllegalArgumentException("dependency_unavailable")
                args.put("sessionId", remoteSessionId)
                args.remove("requestId")
                args.put("action", "stop")
            }
        } else {
            // Project commands follow the same id translation. Here an unmapped project throws
            // IllegalArgumentException without a message.
            if (current.command == "create") args.put("requestId", current.operationId)
            if (current.command != "create" && current.command != "reorder") {
                args.put("id", requireNotNull(store.dao.project(current.entityId)?.remoteId))
            }
            // Unlike the task branch, every project id in orderedIds must map to a remote id, or
            // the whole operation throws.
            args.optJSONArray("orderedIds")?.let { ids ->
                args.put("orderedIds", JSONArray((0 until ids.length()).map {
                    requireNotNull(store.dao.project(ids.getString(it))?.remoteId)
                }))
            }
        }
        if (base != null) {
            // The base projectId is translated too. An unmapped id is kept as the local value.
            stringOrNull(base, "projectId")?.let { project ->
                base.put("projectId", store.dao.project(project)?.remoteId ?: project)
            }
        }
        // Base fields that an acknowledged earlier operation on the same
        // entity already changed take that operation's accepted values.
        val dependsOn = JSONArray(current.dependsOn)
        // Example: an earlier acknowledged update on this entity stored a receipt with title "B",
        // while this operation's base still says "A". The base becomes "B", so the
        // concurrent-change check in drain compares against what the server should now hold.
        // Claims on other entities are skipped.
        repeat(dependsOn.length()) { index ->
            val claim = requireNotNull(dao.operation(dependsOn.getString(index)))
            if (claim.entityId != current.entityId || claim.entityType != current.entityType) return@repeat
            dao.receipt(claim.operationId)?.let { receipt ->
                val projection = JSONObject(receipt.result)
                if (base != null) {
                    base.keys().forEach { field ->
                        if (projection.has(field)) base.put(field, projection.get(field))
                    }
                }
            }
        }
        // Scope key, operationId and sequence go into the envelope alongside args and base, and
        // all of it is covered by the stored hash.
        val envelope = JSONObject()
            .put("args", args)
            .put("base", base ?: JSONObject.NULL)
            .put("scope", store.scope.key())
            .put("operationId", current.operationId)
            .put("sequence", current.sequence)
            .toString()
        val updated = current.copy(envelope = envelope, envelopeHash = BodyCodec.hash(envelope))
        dao.putOperation(updated)
        updated
    }

    /**
     * Returns the earliest retryAt among operations waiting to retry, or null when none wait, so
     * the caller knows when to drain again.
     */
    fun drain(): Long? {
        checkActive()
        fun pending() = dao.pending().filter { it.entityType in setOf("task", "taskProject") }
        store.notes.settleObvious()
        // Project creates flagged "ambiguous_project_creation", or frozen with an envelope that
        // lacks requestId, are reset to pending with _legacyRetry set and no envelope. prepare()
        // then rebuilds them with a requestId, and adoptLostProject runs before any resend.
        store.db.durable {
            pending().filter {
                it.entityType == "taskProject" && it.command == "create" &&
                    (it.lastError == "ambiguous_project_creation" ||
                        it.envelope?.let { envelope ->
                            !JSONObject(envelope).getJSONObject("args").has("requestId")
                        } == true)
            }.forEach {
                dao.putOperation(it.copy(
                    payload = JSONObject(it.payload).put("_legacyRetry", true).toString(),
                    state = "pending",
                    envelope = null,
                    envelopeHash = null,
                    lastError = null,
                ))
            }
        }
        var progressed: Boolean
        // The pass repeats while something was acknowledged and the account is still active. An
        // operation whose dependency was acknowledged later in the same pass is then sent in the
        // next pass.
        do {
            progressed = false
            // States that need the user, and operations whose retryAt is still in the future, are
            // skipped. The "auth_required" state and due "retry_wait" operations are attempted
            // again.
            pending().forEach { candidate ->
                if (candidate.state in setOf(
                        "needs_resolution",
                        "rejected_preserved",
                        "permission_denied",
                    ) ||
                    candidate.retryAt > System.currentTimeMillis()
                ) return@forEach
                checkActive()
                val dependsOn = JSONArray(candidate.dependsOn)
                // Every dependency must be acknowledged or locally resolved. A dependency id with
                // no operation row counts as unsettled, so the operation keeps waiting.
                if (!(0 until dependsOn.length()).all { settled(dao.operation(dependsOn.getString(it))) }) {
                    return@forEach
                }
                // Holds the version that a failure is recorded on. Until the "sending" copy
                // exists, that is the candidate itself.
                var operation = candidate
                try {
                    val ready = prepare(candidate)
                    val sent = ready.copy(state = "sending", attempt = candidate.attempt + 1)
                    operation = sent
                    store.db.durable { dao.putOperation(sent) }
                    val envelope = JSONObject(requireNotNull(sent.envelope))
                    val args = envelope.getJSONObject("args")
                    // Side commands run through side(), which checks their
                    // results itself.
                    var receipt = if (sent.command in TASK_SIDE_COMMANDS) side(sent, args) else null
                    // For a legacy retry, an adopted remote project becomes the receipt, and a
                    // null result sends the create as usual.
                    if (sent.entityType == "taskProject" && sent.command == "create" &&
                        JSONObject(sent.payload).optBoolean("_legacyRetry")
                    ) {
                        receipt = adoptLostProject(sent, args)
                    }
                    // Before a task edit is sent, the server row is read. If it already shows the
                    // intended effect, it is taken as the receipt and nothing is sent. For an
                    // update, any base field that differs on the server raises
                    // "concurrent_change", and an archived row raises "entity_trashed".
                    if (receipt == null && sent.entityType == "task" && sent.command !in
                        setOf("create", "reorder")
                    ) {
                        val current = remote.query("tasks:get", JSONObject().put("id", args.getString("id")))
                        if (matches(args, current, sent.command)) {
                            receipt = current
                        } else if (sent.command == "update") {
                            envelope.optJSONObject("base")?.keys()?.forEach { field ->
                                if (!equivalent(envelope.getJSONObject("base").opt(field), current.opt(field))) {
                                    throw IllegalStateException("concurrent_change")
                                }
                            }
                            if (isArchived(current)) throw IllegalStateException("entity_trashed")
                        }
                    }
                    // A project delete or config may already have landed; the
                    // project is read back before it is sent again.
                    if (receipt == null && sent.entityType == "taskProject" &&
                        sent.command in setOf("config", "delete")
                    ) {
                        // A config or delete may already have been applied on the server. The
                        // project list is read once, and the answer decides whether anything is
                        // sent.
                        val found = remote.array("taskProjects:listTaskProjects")
                            .objects()
                            .firstOrNull { it.optString("_id") == args.optString("id") }
                        checkActive()
                        // A delete whose project is already absent is acknowledged without
                        // sending. A delete whose project is still listed falls through to the
                        // mutation.
                        if (sent.command == "delete" && found == null) {
                            receipt = JSONObject().put("ok", true).put("verifiedAbsent", args.getString("id"))
                        } else if (sent.command == "config") {
                            // A config for a project no longer listed fails with "entity_purged".
                            // A differing base field fails with "concurrent_change".
                            val current = found ?: throw IllegalStateException("entity_purged")
                            if (matches(args, current, "update")) {
                                receipt = current
                            } else {
                                envelope.optJSONObject("base")?.keys()?.forEach { field ->
                                    if (!equivalent(envelope.getJSONObject("base").opt(field), current.opt(field))) {
                                        throw IllegalStateException("concurrent_change")
                                    }
                                }
                            }
                        }
                    }
                    if (receipt == null) {
                        // Maps commands to remote functions. For example, task "reminder" goes to
                        // "tasks:setTaskReminder" and task "update" to "tasks:update". Any project
                        // command other than create, config or delete goes to
                        // "reorderTaskProjects".
                        val path = if (sent.entityType == "task") {
                            "tasks:${if (sent.command == "reminder") "setTaskReminder" else sent.command}"
                        } else {
                            "taskProjects:${when (sent.command) {
                                "create" -> "createTaskProject"
                                "config" -> "updateTaskProjectConfig"
                                "delete" -> "deleteTaskProject"
                                else -> "reorderTaskProjects"
                            }}"
                        }
                        receipt = remote.mutate(path, args)
                        checkActive()
                        // Example: task orderedIds [a, b] must read back with orderIndex 1 and 2,
                        // while projects expect 0 and 1. A row without orderIndex reads as NaN,
                        // which never equals the expected value. The receipt becomes {ok,
                        // verifiedRows}.
                        if (sent.command == "reorder") {
                            // Every reordered row is read back and its order
                            // index checked before the order is confirmed.
                            val ids = args.getJSONArray("orderedIds")
                            val taskProjectRows = if (sent.entityType == "taskProject") {
                                remote.array("taskProjects:listTaskProjects").objects()
                            } else emptyList()
                            receipt = JSONArray().apply {
                            repeat(ids.length()) { index ->
                                checkActive()
                                val id = ids.getString(index)
                                val row = if (sent.entityType == "task") {
                                    remote.query("tasks:get", JSONObject().put("id", id))
                                } else {
                                    taskProjectRows.firstOrNull {
                                        it.optString("_id") == id
                                    } ?: throw IllegalArgumentException("receipt_mismatch")
                                }
                                // Task order indices start at one.
                                val expected = index + if (sent.entityType == "task") 1 else 0
                                if (row.optDouble("orderIndex", Double.NaN) != expected.toDouble()) {
                                    throw IllegalStateException("receipt_mismatch")
                                }
                                put(row)
                            }
                            }.let { JSONObject().put("ok", true).put("verifiedRows", it) }
                        } else if (sent.entityType == "taskProject" && sent.command == "delete") {
                            // A deleted project that is still listed fails with
                            // "receipt_mismatch". Otherwise its absence is recorded as the
                            // receipt.
                            remote.array("taskProjects:listTaskProjects").objects().forEach {
                                if (it.optString("_id") == args.getString("id")) {
                                    throw IllegalStateException("receipt_mismatch")
                                }
                            }
                            receipt = JSONObject().put("ok", true).put("verifiedAbsent", args.getString("id"))
                        } else if (sent.entityType == "taskProject" && sent.command == "config") {
                            // The configured project is read back rather than
                            // trusting the mutation result.
                            receipt = remote.array("taskProjects:listTaskProjects")
                                .objects()
                                .firstOrNull { it.optString("_id") == args.getString("id") }
                                    ?: throw IllegalArgumentException("receipt_mismatch")
                        } else if (sent.entityType == "task" && sent.command != "create") {
                            // For other task edits, the receipt is a fresh read of the row, not
                            // the mutation's return value.
                            receipt = remote.query("tasks:get", JSONObject().put("id", args.getString("id")))
                        }
                    }
                    checkActive()
                    // Every receipt must show the intended effect before the
                    // operation is acknowledged.
                    val confirmed: JSONObject = receipt
                    // Side commands and other non-create, non-config operations, including task
                    // reorders, need ok=true. Task edits must match their args, and creates must
                    // echo the requestId. Project creates and configs need an _id, and every sent
                    // arg except id and requestId must be equivalent, with automations compared
                    // through rulesLanded.
                    if (sent.command in TASK_SIDE_COMMANDS) {
                        if (!confirmed.optBoolean("ok")) throw IllegalStateException("receipt_mismatch")
                    } else if (sent.entityType == "task" && sent.command != "reorder") {
                        if (!matches(args, confirmed, sent.command)) {
                            throw IllegalStateException("receipt_mismatch")
                        }
                        if (sent.command == "create" && confirmed.optString("requestId") != sent.operationId) {
                            throw IllegalStateException("receipt_mismatch")
                        }
                    } else if (sent.command !in setOf("create", "config")) {
                        if (!confirmed.optBoolean("ok")) throw IllegalStateException("receipt_mismatch")
                    } else if (!confirmed.has("_id") ||
                        !args.keys().asSequence().filter { it != "id" && it != "requestId" }.all { key ->
                            if (key == "automations") {
                                rulesLanded(args.getJSONArray(key), confirmed.optJSONArray(key))
                            } else {
                                equivalent(args.get(key), confirmed.opt(key))
                            }
                        }
                    ) throw IllegalStateException("receipt_mismatch")
                    val finalReceipt = confirmed
                    store.db.durable {
                        // Task reorders keep the entity's existing remote id. Other operations
                        // take the receipt's _id, or else the project mapping. An empty string is
                        // stored when none is known.
                        val remoteId = when {
                            sent.entityType == "task" && sent.command == "reorder" -> store.dao.task(sent.entityId)?.remoteId ?: ""
                            finalReceipt.has("_id") -> finalReceipt.getString("_id")
                            else -> store.dao.project(sent.entityId)?.remoteId ?: ""
                        }
                        // Receipt, id mapping and acknowledged state are written in one
                        // transaction. The stored result is what prepare() later folds into the
                        // base of dependent operations. The body hash is taken of an empty string
                        // when the receipt has no body.
                        dao.putReceipt(OperationReceipt(store.scope, sent.operationId, finalReceipt.toString(), remoteId, BodyCodec.hash(finalReceipt.optString("body")), sent.sequence, System.currentTimeMillis()))
                        dao.putMapping(IdMapping(store.scope, sent.entityType, sent.entityId, remoteId))
                        dao.putOperation(sent.copy(state = "acknowledged", lastError = null))
                        progressed = true
                        if (sent.entityType == "task") {
                            val task = store.dao.task(sent.entityId) ?: return@durable
                            // The row becomes "synced" only when no newer local edit exists. For
                            // example, a task at sequence 5 acknowledged at sequence 4 stays
                            // "pending", and the receipt is not applied over the newer local
                            // state.
                            val acknowledged = task.sequence == sent.sequence
                            store.dao.putTask(task.copy(remoteId = remoteId, acknowledgedSequence = sent.sequence, syncStatus = if (acknowledged) "synced" else "pending"))
                            if (acknowledged && sent.command !in TASK_SIDE_COMMANDS && sent.command != "reorder") {
                                store.acceptTask(finalReceipt)
                            }
                            finalReceipt.optJSONObject("session")?.let {
                                // The acknowledged id is bound onto the locally
                                // known session rather than replacing it.
                                val current = requireNotNull(store.dao.task(sent.entityId))
                                val sessions = JSONObject(current.json).optJSONArray("_waSessions") ?: JSONArray()
                                val requestId = JSONObject(sent.payload).optString("requestId")
                                (0 until sessions.length())
                                    .map { sessions.getJSONObject(it) }
                                    .firstOrNull { it.optString("requestId") == requestId }
                                    ?.put("remoteId", it.optString("_id"))
                                // The session list is written back whole, with the matching entry
                                // now carrying its remote id.
                                store.setLocal(sent.entityId, "_waSessions", sessions)
                            }
                            // A purge removes the local task only after the remote removal has
                            // been acknowledged.
                            if (sent.command == "purge") store.dao.deleteTask(sent.entityId)
                            // The payload's local ids are used here, so tasks dropped from the
                            // sent list still get the acknowledged sequence. maxOf keeps a later
                            // acknowledgement from being lowered.
                            if (sent.command == "reorder") JSONObject(sent.payload).getJSONArray("orderedIds").let { ids ->
                                repeat(ids.length()) { index ->
                                    store.dao.task(ids.getString(index))?.let {
                                        store.dao.putTask(it.copy(acknowledgedSequence = maxOf(it.acknowledgedSequence, sent.sequence), syncStatus = if (it.sequence == sent.sequence) "synced" else "pending"))
                                    }
                                }
                            }
                        } else {
                            val project = store.dao.project(sent.entityId) ?: return@durable
                            // When the acknowledged remote id differs from the local id, a local
                            // project row stored under the remote id is deleted, so the same
                            // remote project is not held twice.
                            if (sent.command == "create" && remoteId != sent.entityId) store.dao.deleteProject(remoteId)
                            store.dao.putProject(project.copy(remoteId = remoteId, acknowledgedSequence = sent.sequence, syncStatus = if (project.sequence == sent.sequence) "synced" else "pending"))
                            if (sent.command in setOf("create", "config") && project.sequence == sent.sequence) {
                                store.acceptProject(finalReceipt)
                            }
                            if (sent.command == "reorder") JSONObject(sent.payload).getJSONArray("orderedIds").let { ids ->
                                repeat(ids.length()) { index ->
                                    store.dao.project(ids.getString(index))?.let {
                                        store.dao.putProject(it.copy(acknowledgedSequence = maxOf(it.acknowledgedSequence, sent.sequence), syncStatus = if (it.sequence == sent.sequence) "synced" else "pending"))
                                    }
                                }
                            }
                        }
                    }
                } catch (error: Exception) {
                    // Only the three verification messages are kept as they are. Any other error
                    // is classified by NotesSynchronizer.errorCode. An inactive account or an auth
                    // code becomes "auth_required", offline or retry codes become "retry_wait",
                    // verification failures need resolution, and anything else is preserved as
                    // rejected.
                    val sent = operation
                    Log.e("TasksSync", "Preserved task operation failed", error)
                    val raw = error.message
                    val code = raw?.takeIf {
                        it == "concurrent_change" ||
                            it == "receipt_mismatch" ||
                            it == "ambiguous_project_adoption"
                    } ?: NotesSynchronizer.errorCode(error)
                    val transient = code in setOf("offline", "retry_wait")
                    val terminal = when {
                        !active() || code == "auth_required" -> "auth_required"
                        transient -> "retry_wait"
                        code in setOf(
                            "concurrent_change",
                            "receipt_mismatch",
                            "ambiguous_project_adoption",
                        ) -> "needs_resolution"
                        else -> "rejected_preserved"
                    }
                    // The failure is recorded durably on the operation and its
                    // row, so the operation no longer reads as sending.
                    store.db.durable {
                        dao.putOperation(sent.copy(
                            state = terminal,
                            retryAt = if (transient) {
                                // Linear back-off: attempt times 30 s, with attempt 0 treated as
                                // 1. For example, a third attempt waits 90 s. A failure inside
                                // prepare() is recorded on the candidate, so its attempt was not
                                // incremented.
                                System.currentTimeMillis() + sent.attempt.coerceAtLeast(1) * 30_000L
                            } else {
                                0L
                            },
                            lastError = ServerErrors.stored(error) ?: code,
                        ))
                        // Both task and project lookups use the entity id, and whichever row
                        // exists takes the failure state.
                        store.dao.task(sent.entityId)?.let {
                            store.dao.putTask(it.copy(syncStatus = terminal))
                        }
                        store.dao.project(sent.entityId)?.let {
                            store.dao.putProject(it.copy(syncStatus = terminal))
                        }
                        // Each failure overwrites tasksError, so the last one wins until refresh()
                        // recomputes it.
                        store.notes.recordState("tasksError", ServerErrors.stored(error) ?: code)
                    }
                }
            }
        } while (progressed && active())
        // Re-read after the loop, so failures from this drain are included.
        return pending().filter { it.state == "retry_wait" }.minOfOrNull { it.retryAt }
    }

    /* Runs a session, pin or purge command remotely and builds its receipt
     * from the checked result. */
    private fun side(op: OutboxOperation, args: JSONObject): JSONObject {
        // The entity must already have a remote id, or requireNotNull throws
        // IllegalArgumentException. The receipt is prebuilt with ok and _id, so drain's
        // side-command check passes once this returns.
        val remoteId = if (op.entityType == "task") requireNotNull(store.dao.task(op.entityId)?.remoteId)
        else requireNotNull(store.dao.project(op.entityId)?.remoteId)
        val receipt = JSONObject().put("ok", true).put("_id", remoteId)
        when (op.command) {
            "sessionStart" -> {
                val value = remote.mutate("tasks:startSession", args)
                checkActive()
                // A start counts only when the server echoes the sent requestId and the task's
                // remote id.
                if (value.optString("requestId") != args.getString("requestId") ||
                    value.optString("taskId") != remoteId
                ) throw IllegalStateException("receipt_mismatch")
                receipt.put("session", value)
            }
            "sessionStop" -> {
                val value = remote.mutate("tasks:updateSession", args)
                checkActive()
                // A stop counts only when the returned session's status is "completed".
                if (value.optString("status") != "completed") throw IllegalStateException("receipt_mismatch")
                receipt.put("session", value)
            }
            "pin" -> {
                // Tasks are favorited under the prefixed "entity:task:" id, and projects under
                // their bare remote id.
                val target = if (op.entityType == "task") "entity:task:$remoteId" else remoteId
                val pinned = args.getBoolean("pinned")
                val value = remote.mutate(
                    "userPreferences:applyFavoriteOps",
                    JSONObject().put("ops", JSONArray().put(JSONObject().put(
                        "type", if (pinned) "add" else "remove",
                    ).put("id", target))),
                )
                checkActive()
                val favorites = value.getJSONArray("favoriteIds")
                // The returned favorites must contain the target exactly when pinned is true. For
                // example, an unpin whose target is still listed fails.
                if ((0 until favorites.length()).any { favorites.getString(it) == target } != pinned) {
                    throw IllegalStateException("receipt_mismatch")
                }
            }
            "purge" -> {
                // A task that is already gone counts as purged.
                try {
                    remote.mutate("tasks:remove", JSONObject().put("id", remoteId))
                } catch (error: ConvexClient.ConvexException) {
                    // Only an error whose message contains "Task not found" is swallowed. Every
                    // other failure propagates to drain's classifier.
                    if (error.message?.contains("Task not found") != true) throw error
                }
            }
        }
        return receipt
    }

    /*
     * For a retried project creation: adopts the single remote project of the
     * same name that no local project maps to, instead of creating another.
     */
    private fun adoptLostProject(op: OutboxOperation, args: JSONObject): JSONObject? {
        val createdAfter = store.dao.project(op.entityId)?.let {
            JSONObject(it.json).optLong("_createdAt")
        } ?: 0L
        val useExisting = JSONObject(op.payload).optBoolean("_useExisting")
        val candidate = remote.array("taskProjects:listTaskProjects").objects()
            .filter {
                // Candidates must match the name exactly, must not be flow mirrors or system
                // mirrors, must not predate the local creation, and must have no local mapping
                // yet.
                it.optString("name") == args.optString("name") &&
                    (!it.has("mirrorFlowId") || it.isNull("mirrorFlowId")) &&
                    !it.optBoolean("isSystemMirror") &&
                    it.optLong("createdAt") >= createdAfter &&
                    dao.localMapping("taskProject", it.optString("_id")) == null
            }
        checkActive()
        // Two or more matches cannot be told apart, so the operation goes to "needs_resolution".
        if (candidate.size > 1) throw IllegalStateException("ambiguous_project_adoption")
        if (candidate.isNotEmpty() && createdAfter <= 0L && !useExisting) {
            // Without a local creation time or an explicit choice, a match by
            // name alone is not adopted.
            throw IllegalStateException("ambiguous_project_adoption")
        }
        // No match returns null, and drain then sends the create normally.
        val match = candidate.singleOrNull() ?: return null
        val remoteId = match.getString("_id")
        store.db.durable {
            if (store.dao.project(remoteId) != null && remoteId != op.entityId) {
                dao.pending().forEach { pendingOperation ->
                    val retargeted = JSONObject(pendingOperation.payload)
                    val referencesProject = retargeted.optString("projectId") == remoteId
                    if (referencesProject) {
                        retargeted.put("projectId", op.entityId)
                    }
                    if (pendingOperation.entityType == "taskProject" &&
                        pendingOperation.entityId == remoteId
                    ) {
                        dao.putOperation(pendingOperation.copy(
                            entityId = op.entityId,
                            payload = retargeted.toString(),
                        ))
                    } else if (referencesProject) {
                        dao.putOperation(pendingOperation.copy(payload = retargeted.toString()))
                    }
                }
                store.dao.tasks()
                    .filter { JSONObject(it.json).optString("projectId") == remoteId }
                    .forEach {
                        store.dao.putTask(it.copy(json = JSONObject(it.json).put("projectId", op.entityId).toString()))
                    }
            }
        }
        return match
    }

    companion object {
        // Upper bound on the session pages fetched by one refresh.
        private const val SESSION_PAGES_PER_REFRESH = 20

        /**
         * Used by drain() to decide whether a dependency no longer blocks its dependents. A null
         * operation is never settled.
         */
        fun settled(value: OutboxOperation?): Boolean = value != null && (
            value.state == "acknowledged" ||
                (value.state == "rejected_preserved" && value.lastError == "resolved_locally")
            )

        /**
         * A row without _id never matches. Archive, trash and restore are judged only by the
         * archived state. For other commands, every sent arg except id, requestId and sourceNoteId
         * must be equivalent to the row's value.
         */
        fun matches(args: JSONObject, row: JSONObject, command: String): Boolean {
            if (!row.has("_id")) return false
            if (command == "archive" || command == "trash") return isArchived(row)
            if (command == "restore") return !isArchived(row)
            return args.keys().asSequence().filter {
                it !in setOf("id", "requestId", "sourceNoteId")
            }.all { equivalent(args.get(it), row.opt(it)) }
        }

        /*
         * A stored rule matches its sent rule when both are equivalent, or when
         * the server stored it disabled with status "needs_setup" and the two
         * are equivalent apart from enabled, status and setupReason.
         */
        fun rulesLanded(sent: JSONArray, stored: JSONArray?): Boolean {
            // Works on a copy made through toString, so removing these keys leaves the sent and
            // stored rules intact.
            fun JSONObject.core(): JSONObject =
                JSONObject(toString()).apply {
                    remove("enabled")
                    remove("status")
                    remove("setupReason")
                }

            // Rules are compared position by position, so a reordered list fails even when it
            // holds the same rules.
            if (stored == null || sent.length() != stored.length()) return false
            return (0 until sent.length()).all { index ->
                val mine = sent.getJSONObject(index)
                val server = stored.getJSONObject(index)
                if (equivalent(mine, server)) return@all true
                // The relaxed comparison applies only to a server rule that is disabled with
                // status "needs_setup".
                if (server.optBoolean("enabled") || server.optString("status") != "needs_setup") return@all false
                equivalent(mine.core(), server.core())
            }
        }

        /**
         * null and JSONObject.NULL are equal to each other. Numbers compare as doubles, so 1 and
         * 1.0 are equivalent. Objects need the same key set, compared recursively. Arrays are
         * compared in order. Everything else falls back to equals, so strings are case-sensitive.
         */
        fun equivalent(a: Any?, b: Any?): Boolean {
            if ((a == null || a == JSONObject.NULL) && (b == null || b == JSONObject.NULL)) return true
            if (a is Number && b is Number) return a.toDouble() == b.toDouble()
            if (a is JSONObject && b is JSONObject) return a.keys().asSequence().toSet() == b.keys().asSequence().toSet() &&
                a.keys().asSequence().all { equivalent(a.get(it), b.get(it)) }
            if (a is JSONArray && b is JSONArray) return a.length() == b.length() &&
                (0 until a.length()).all { equivalent(a.get(it), b.get(it)) }
            return a == b
        }
    }
}

/*
 * Private helpers that read each element of a JSONArray as a JSONObject, either visiting them in
 * order or collecting them into a list.
 */
private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
    for (i in 0 until length()) block(getJSONObject(i))
}

private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
