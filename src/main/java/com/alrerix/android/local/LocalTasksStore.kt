/*
 * Shared names and limits for the local task store.
 */
package com.alrerix.android.local

import com.alrerix.android.i18n.ServerErrors
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import com.alrerix.android.net.TasksRepository
import com.alrerix.android.net.TasksSnapshot
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.ui.taskSessionRunning
import java.util.Collections
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import org.json.JSONArray
import org.json.JSONObject

val TASK_SESSION_COMMANDS = setOf("sessionStart", "sessionStop")

/**
 * Session commands plus pin and purge.
 */
val TASK_SIDE_COMMANDS = TASK_SESSION_COMMANDS + setOf("pin", "purge")

const val FLOW_CARD_TASKS_ONLY = "flow_card_tasks_only"

/**
 * Fifteen seconds, in milliseconds.
 */
const val PROJECT_UNDO_MILLIS = 15_000L

/** Operation states in which a purge counts as refused. */
internal val REFUSED_PURGE = LocalNotesStore.STOPPED + "needs_resolution"

/*
 * Keeps tasks and task projects in a local database and turns each user edit into a queued outbox
 * operation, so a change shows on the device at once and is sent upstream later. Most mutating
 * methods run inside db.durable, read the current row through dao, and call queue to create an
 * operation that depends on the row's tailOperationId and on its project's tail. They then write
 * the row back with the new sequence, the new tail and a "pending" syncStatus. Server data comes
 * in through acceptTask, acceptProject, acceptSessions and acceptFavorites, which leave alone rows
 * with unsent local changes and entities with matching pending operations. observe merges the two
 * DAO flows into the TasksSnapshot that the UI reads, and undo records for edits, ordering and
 * project deletion are kept as sync-state entries beside the outbox.
 */
/**
 * The now clock supplies every timestamp written here except the deletion hold in deleteProject,
 * which reads System.currentTimeMillis directly.
 */
class LocalTasksStore(
    val notes: LocalNotesStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    val db = notes.db
    val scope = notes.scope
    val dao = db.tasks()
    // The notes DAO also serves as the outbox store: operations, sync state, remote shadows and
    // local-to-remote id mappings all go through it.
    private val outbox = notes.dao

    // Re-reads the row by id inside a transaction, so the result reflects the stored JSON and not
    // the row object passed in. The body text comes from the notes store through bodyRef. archived
    // and syncStatus come from the row's columns, not the JSON. requireNotNull throws if the row
    // is gone.
    fun task(row: TaskRow): TaskItem = db.runInTransaction<TaskItem> {
        val current = requireNotNull(dao.task(row.id))
        TasksRepository.parseTask(
            JSONObject(current.json)
                .put("_id", current.id)
                .put("body", notes.body(current.bodyRef)),
        ).copy(archived = current.archived, syncStatus = current.syncStatus)
    }
    // Parses the stored JSON with its local id as _id, then overrides pinned and syncStatus with
    // the row's columns.
    fun project(row: ProjectRow) = TasksRepository.parseProject(
        JSONObject(row.json).put("_id", row.id),
    ).copy(pinned = row.pinned, syncStatus = row.syncStatus)
    // A task may enter a system mirror project only when it carries a leadId. A null projectId or
    // an unknown project passes without a check. For example, create with projectId set to a
    // mirror and no leadId throws flow_card_tasks_only.
    private fun checkCardTasksOnly(projectId: String?, leadId: String?) {
        val row = projectId?.let(dao::project) ?: return
        if (leadId == null && project(row).isSystemMirror) error("flow_card_tasks_only")
    }
    // Returns projectId unchanged unless it names a known mirror project, in which case it returns
    // null. An unknown id is returned as it stands.
    private fun outsideFlowProject(projectId: String?): String? {
        val project = projectId?.let(dao::project)?.let(::project)
        return projectId?.takeUnless { project?.isSystemMirror ?: false }
    }

    // Re-emits whenever either DAO flow emits. A row carrying the _waPurged marker stays hidden
    // unless its syncStatus is in REFUSED_PURGE, so a purge the server refused shows again to be
    // settled. Archived tasks are kept so the trash can list them, but archived projects are
    // dropped. Projects sort with pinned first, then by ascending orderIndex.
    fun observe(): Flow<TasksSnapshot> = combine(
        dao.observeTasks(),
        dao.observeProjects(),
    ) { tasks, projects ->
        TasksSnapshot(
            tasks = tasks
                .filterNot { JSONObject(it.json).optBoolean("_waPurged") && it.syncStatus !in REFUSED_PURGE }
                .map(::task),
            projects = projects
                .filterNot { it.archived }
                .map(::project)
                .sortedWith(compareByDescending<TaskProject> { it.pinned }.thenBy { it.orderIndex }),
        )
    }

    // Builds and stores one outbox operation. Its dependencies are the given tail plus, when the
    // payload names a projectId, that project's tail, counting each only while its operation is
    // not yet acknowledged. With no dependencies the operation starts as "pending"; otherwise it
    // starts as "blocked_dependency".
    private fun queue(
        type: String, id: String, command: String, payload: JSONObject,
        sequence: Long, tail: String?, body: String? = null,
        operationId: String = UUID.randomUUID().toString(),
    ): OutboxOperation {
        // An acknowledged tail is already applied upstream, so waiting on it would block the
        // operation for nothing.
        val dependencies = listOfNotNull(tail)
            .filterNot { outbox.operation(it)?.state == "acknowledged" }
            .toMutableList()
        // A task change that names a project also waits for that project's latest unacknowledged
        // operation, such as its create. A missing or archived project throws project_unavailable
        // before anything is stored.
        payload.stringOrNull("projectId")?.let { projectId ->
            val project = requireNotNull(dao.project(projectId)) { "project_unavailable" }
            if (project.archived) error("project_unavailable")
            val projectTail = project.tailOperationId
            if (projectTail != null && outbox.operation(projectTail)?.state != "acknowledged") {
                dependencies += projectTail
            }
        }
        // distinct drops the repeat when the task tail and the project tail are the same
        // operation.
        val value = payload.toString(); val deps = JSONArray(dependencies.distinct()).toString()
        val fingerprint = UUID.randomUUID().toString()
        // A deviceId sync-state entry must already exist; without one, requireNotNull throws and
        // the whole durable block fails.
        val deviceId = requireNotNull(outbox.syncState("deviceId")).value
        val state = if (dependencies.isEmpty()) "pending" else "blocked_dependency"
        // The operation is stored before it is returned, so callers can use its operationId and
        // sequence as the row's new tail.
        return OutboxOperation(
            scope, operationId, type, id, command, sequence, value,
            body, null, deps, fingerprint, deviceId, state,
        ).also(outbox::putOperation)
    }

    // The title is trimmed and must not be blank. The task gets a random local id, and remoteId
    // stays null until sync maps it. Sequence starts at 1 with no tail. The usage event fires only
    // after the durable block returns a row.
    fun create(input: JSONObject): TaskRow = db.durable {
        val body = JSONObject(input.toString()).apply {
            put("title", input.getString("title").trim())
        }.also { require(it.getString("title").isNotBlank()) }
        // The mirror-project rule is checked before any body text or operation is written.
        checkCardTasksOnly(body.stringOrNull("projectId"), body.stringOrNull("leadId"))
        // A recurring task gets its monthly anchor fixed from dueAt at creation.
        body.optJSONObject("metadata")?.let { metadata ->
            if (body.optString("taskType") == "recurring") {
                // A missing or zero dueAt is passed as null to withMonthlyAnchor. Only recurring
                // tasks that already carry a metadata object are changed.
                body.put(
                    "metadata",
                    TasksRepository.withMonthlyAnchor(metadata, body.optLong("dueAt").takeIf { it > 0L }),
                )
            }
        }
        val id = UUID.randomUUID().toString()
        // The queued payload omits requestId and the body text. The body travels as the
        // operation's body reference instead.
        val queued = JSONObject(body.toString()).apply {
            remove("requestId")
            remove("body")
        }
        val bodyRef = notes.putBody(body.optString("body"))
        val operation = queue("task", id, "create", queued, 1, null, bodyRef)
        // orderIndex is the current time in milliseconds, while queueOrder writes small indexes
        // (1, 2, 3…). A new task's value of roughly 1.7e12 therefore sorts after every reordered
        // task until the next reorder.
        TaskRow(
            scope, id, null, JSONObject(body.toString())
                .put("status", body.optString("status", "inbox"))
                .put("orderIndex", now().toDouble())
                .put("_id", id)
                .apply {
                    remove("body")
                    remove("requestId")
                }.toString(),
            bodyRef, 1, tailOperationId = operation.operationId, syncStatus = "pending",
        ).also(dao::putTask)
    }.also { UsageEvents.taskCreated(input.optString("taskType")) }

    /** _baseBody: the body the user actually opened. */
    fun update(id: String, input: JSONObject, kind: String = "updated"): TaskRow = db.durable {
        // _baseBody is removed from the working copy before the allowed-keys check, so it is never
        // rejected, merged into the row or queued as a field.
        val body = JSONObject(input.toString())
        // A _baseBody that is not a string becomes null, and the body base then falls back to the
        // stored body text.
        val baseBody = body.takeIf { it.has("_baseBody") }?.remove("_baseBody") as? String
        body.takeIf { it.has("title") }?.let {
            it.put("title", it.getString("title").trim())
            require(it.getString("title").isNotBlank())
        }
        // A missing row throws from requireNotNull. A row from another scope, or one in the trash,
        // throws task_unavailable.
        val old = requireNotNull(dao.task(id))
        check(old.scope == scope && !old.archived) { "task_unavailable" }
        val oldPayload = JSONObject(old.json)
        // The mirror check runs only when projectId actually changes, and it uses the stored
        // leadId because leadId is not an editable key here.
        if (
            body.has("projectId") &&
            body.stringOrNull("projectId") != oldPayload.stringOrNull("projectId")
        ) {
            // Moving into a Flow mirror project follows the same rule as create.
            checkCardTasksOnly(body.stringOrNull("projectId"), oldPayload.stringOrNull("leadId"))
        }
        // Editing dueAt refreshes the monthly anchor, unless the caller rewrote
        // metadata itself.
        if (body.has("dueAt") && !body.isNull("dueAt") && !body.has("metadata")) {
            val meta = JSONObject(old.json).optJSONObject("metadata") ?: JSONObject()
            val healed = TasksRepository.withMonthlyAnchor(meta, body.getLong("dueAt"))
            // metadata is added to the change only when withMonthlyAnchor returns a different
            // object from the one passed in. Getting the same instance back leaves the change
            // without metadata.
            if (healed !== meta) body.put("metadata", healed)
        }
        // Any key outside this set, for example leadId, makes require throw before anything is
        // written.
        require(body.keys().asSequence().all {
            it in setOf("title", "body", "status", "taskType", "priority", "projectId", "dueAt", "metadata", "customFields")
        })
        val payload = JSONObject(old.json)
        // A new body reference is stored only when the change includes body; otherwise the old
        // reference is kept.
        val bodyRef = if (body.has("body")) {
            notes.putBody(body.getString("body"))
        } else old.bodyRef
        val queued = JSONObject(body.toString()).apply { remove("body") }
        // bodyChanged marks that the operation's body reference carries new text, and the
        // coalescing rule below also tests for it.
        if (body.has("body")) queued.put("bodyChanged", true)
        body.keys().forEach { if (it != "body") payload.put(it, body.get(it)) }
        // When the merged JSON text and the body reference both match the stored row, the old row
        // is returned with no operation, undo snapshot or history entry.
        if (payload.toString() == old.json && bodyRef == old.bodyRef) return@durable old
        // Soft-undo snapshot of the complete prior row; kept locally, never
        // queued upstream.
        outbox.putSyncState(
            SyncState(scope, "taskUndoBody:$id", old.bodyRef),
        )
        // Each effective update overwrites both undo entries, so only the state just before the
        // latest edit can be restored.
        outbox.putSyncState(
            SyncState(scope, "taskUndo:$id", JSONObject(old.json).put("bodyRef", old.bodyRef).toString()),
        )
        // Field-level base for the server's per-field conflict check: for body it
        // is the editor open-time text, for other fields the pre-edit value.
        queued.put("_base", JSONObject().also { base ->
            body.keys().forEach {
                // Each changed key records its pre-edit value. A key absent from the old JSON is
                // recorded as JSON null, so the conflict check can tell "was unset" from
                // "unknown".
                base.put(it, when (it) {
                    "body" -> baseBody ?: notes.body(old.bodyRef)
                    else -> JSONObject(old.json).opt(it) ?: JSONObject.NULL
                })
            }
        })
        val tail = old.tailOperationId?.let(outbox::operation)
        val tailPayload = tail?.payload?.let(::JSONObject)
        // Body-only edits fold into the tail operation when that operation is an unsent update
        // that already changed the body. Three quick body edits then produce one update whose
        // sequence climbs from 2 to 4. It keeps the first edit's _base, so the server compares
        // against the text before the whole run of edits.
        val operation = if (
            body.keys().asSequence().toSet() == setOf("body") &&
            tail?.command == "update" && tail.envelope == null &&
            tail.state in setOf("pending", "blocked_dependency") &&
            tailPayload?.optBoolean("bodyChanged") == true
        ) {
            // Every queued key except _base overwrites the tail payload, which keeps the earlier
            // base text.
            queued.keys().forEach {
                if (it != "_base") tailPayload.put(it, queued.get(it))
            }
            tail.copy(
                sequence = old.sequence + 1,
                payload = tailPayload.toString(),
                bodyRef = bodyRef,
            ).also(outbox::putOperation)
        } else {
            // Otherwise a new update is chained after the row's current tail.
            queue("task", id, "update", queued, old.sequence + 1L, old.tailOperationId, bodyRef)
        }
        // completedAt is written only to the local payload, after queued was built. Any status
        // other than completed clears it to JSON null.
        if (body.has("status")) payload.put(
            "completedAt",
            if (body.getString("status") == "completed") now() else JSONObject.NULL,
        )
        val changedAt = now()
        // History rows are keyed by the operation id, so a coalesced body edit writes again to the
        // same operation's history id.
        dao.putHistory(
            TaskHistoryRow(scope, operation.operationId, id, changedAt, kind, payload.toString(), bodyRef),
        )
        // The event fires only on a transition into completed, not when completed is saved again.
        if (body.optString("status") == "completed" && oldPayload.optString("status") != "completed") {
            UsageEvents.taskCompleted(payload.optString("taskType"))
        }
        old.copy(
            json = payload.toString(), bodyRef = bodyRef,
            sequence = operation.sequence, tailOperationId = operation.operationId,
            syncStatus = "pending",
        ).also(dao::putTask)
    }

    // Applies a metadata-only change through update().
    fun metadata(id: String, change: (JSONObject) -> Unit, kind: String = "updated"): TaskRow = db.durable {
        // The metadata comes from the parsed TaskItem, and change mutates it in place. Because the
        // whole metadata object goes through update, its _base holds the entire previous metadata.
        val row = requireNotNull(dao.task(id))
        val metadata = task(row).metadata()
        change(metadata)
        update(id, JSONObject().put("metadata", metadata), kind)
    }

    // One tap does a different thing for each task type: a vice records a relapse, a habit records
    // a check-in, and any other task toggles between completed and inbox. Each path ends in update
    // with its own history kind.
    fun check(id: String): TaskRow = db.durable {
        val row = requireNotNull(dao.task(id))
        val task = task(row)
        val metadata = task.metadata(); val at = now()
        if (task.taskType == "vice") {
            // The current clean-day count is appended to relapseIntervals, record keeps the larger
            // of the old record and that count, and the streak resets to 0.
            val intervals = metadata.optJSONArray("relapseIntervals") ?: JSONArray()
            intervals.put(TasksRepository.viceCleanDays(metadata, at))
            metadata.put("relapseIntervals", intervals)
                .put("record", max(metadata.optLong("record"), TasksRepository.viceCleanDays(metadata, at)))
                .put("lastRelapseAt", at)
                .put("streak", 0)
            update(id, JSONObject().put("metadata", metadata), "relapse")
        } else if (task.taskType == "habit") {
            // The check-in time is appended before accrueHabitCheckin's result is stored, so the
            // stored list includes this check-in.
            val checkins = metadata.optJSONArray("checkins") ?: JSONArray()
            checkins.put(at)
            val accrued = TasksRepository.accrueHabitCheckin(metadata, at).put("checkins", checkins)
            update(id, JSONObject().put("metadata", accrued), "checkin")
        } else {
            update(id, JSONObject().put("status", if (task.done) "inbox" else "completed"), "status")
        }
    }

    // Starts a session when none is running and stops the running one otherwise. Each toggle
    // queues one session operation chained on the row's tail.
    fun timer(id: String) = db.durable {
        val current = requireNotNull(dao.task(id))
        val task = task(current)
        // Time tracking is switched on unless a session is already running.
        if (!task.metadata().optBoolean("trackTime") && taskSessionRunning(task) == null) {
            // Turning on trackTime goes through metadata(), which queues its own update and bumps
            // the sequence. That is why the row is read again on the next line.
            metadata(id, { it.put("trackTime", true) }, "timer")
        }
        val row = requireNotNull(dao.task(id)).also { row -> check(!row.archived) { "task_unavailable" } }
        val payload = JSONObject(row.json)
        val sessions = payload.optJSONArray("_waSessions") ?: JSONArray()
        val now = now()
        // Only the first session with status "running" is stopped; later ones are left as they
        // are.
        val running = (0 until sessions.length()).map(sessions::getJSONObject)
            .firstOrNull { it.optString("status") == "running" }
        val operation = if (running == null) {
            val requestId = UUID.randomUUID().toString()
            sessions.put(
                JSONObject().put("requestId", requestId).put("status", "running")
                    .put("startedAt", now).put("lastStartedAt", now)
                    .put("endedAt", JSONObject.NULL).put("accumulatedSeconds", 0),
            )
            // Starting a session makes the task active.
            if (payload.optString("status") != "active") {
                // Starting a timer moves the task to active locally. This status change is not
                // part of the queued sessionStart payload.
                payload.put("status", "active")
            }
            queue("task", id, "sessionStart", JSONObject().put("requestId", requestId).put("startedAt", now),
                row.sequence + 1, row.tailOperationId)
        } else {
            // lastStartedAt falls back to startedAt. With lastStartedAt 10_000 and now 75_500, the
            // session gains 65 seconds, and a clock that went backwards adds 0.
            val startedAt = running.optLong("lastStartedAt", running.optLong("startedAt"))
            running.put("status", "completed").put("endedAt", now)
                .put("lastStartedAt", JSONObject.NULL)
                .put("accumulatedSeconds", running.optLong("accumulatedSeconds") +
                    ((now - startedAt) / 1_000).coerceAtLeast(0))
            // The stop reuses the session's requestId, so the server can match it to the start it
            // received.
            queue("task", id, "sessionStop", JSONObject()
                .put("requestId", running.getString("requestId")).put("at", now),
                row.sequence + 1, row.tailOperationId)
        }
        // The running object is an element of sessions and was changed in place, so storing the
        // array stores the stopped session too.
        payload.put("_waSessions", sessions)
        dao.putHistory(
            TaskHistoryRow(scope, operation.operationId, id, now, "timer", payload.toString(), row.bodyRef),
        )
        dao.putTask(row.copy(
            json = payload.toString(), sequence = operation.sequence,
            tailOperationId = operation.operationId, syncStatus = "pending",
        ))
    }

    /**
     * Moves the legacy Android-local timer fields into queued session events.
     * It runs whenever it still sees legacy fields.
     */
    fun migrateLegacySessions() = db.durable {
        // Trashed rows and rows without metadata are skipped.
        dao.tasks().filterNot(TaskRow::archived).forEach { row ->
            val metadata = JSONObject(row.json).optJSONObject("metadata") ?: return@forEach
            val legacy = metadata.optJSONArray("androidTimeSessions")
            val startedAt = metadata.optLong("androidTimerStartedAt")
            // A row with neither legacy list nor legacy start time needs no migration.
            if (legacy == null && startedAt <= 0) return@forEach
            // requestIds are derived from the remote id (or local id) and the start time, so
            // rerunning on the same data gives the same ids. For remote id "ab.c" and start 1000,
            // the id is "legacy-abc-1000".
            val sanitizedRemote = (row.remoteId ?: row.id).replace(Regex("[^A-Za-z0-9_-]"), "")
            val sessions = buildList {
                (0 until (legacy?.length() ?: 0)).map { requireNotNull(legacy).getJSONObject(it) }.forEach { item ->
                    val at = item.optLong("startedAt").takeIf { it > 0 } ?: return@forEach
                    val duration = item.optLong("durationMs")
                    // endedAt defaults to start plus duration. accumulatedSeconds uses integer
                    // division, so 90_500 ms becomes 90 seconds.
                    val endedAt = item.optLong("endedAt", at + duration)
                    add(
                        JSONObject()
                            .put("requestId", "legacy-$sanitizedRemote-$at")
                            .put("status", "completed")
                            .put("startedAt", at)
                            .put("lastStartedAt", JSONObject.NULL)
                            .put("endedAt", endedAt)
                            .put("accumulatedSeconds", item.optLong("durationMs", endedAt - at) / 1_000),
                    )
                }
                // A legacy running timer becomes one running session with no accumulated time.
                if (startedAt > 0) add(
                    JSONObject().put("requestId", "legacy-$sanitizedRemote-running-$startedAt")
                        .put("status", "running").put("startedAt", startedAt)
                        .put("lastStartedAt", startedAt).put("endedAt", JSONObject.NULL)
                        .put("accumulatedSeconds", 0),
                )
            }

            metadata.remove("androidTimeSessions")
            metadata.remove("androidTimerStartedAt")
            // Removing the legacy fields goes through update, which queues a metadata change and
            // advances the row's sequence and tail.
            update(row.id, JSONObject().put("metadata", metadata), "timer")

            // The row is read again so that session operations chain after the metadata update.
            var current = requireNotNull(dao.task(row.id))
            val payload = JSONObject(current.json)
            val accepted = payload.optJSONArray("_waSessions") ?: JSONArray()
            val queuedAndAccepted = (0 until accepted.length()).map(accepted::getJSONObject)
                .mapTo(mutableSetOf()) { it.optString("requestId") }
            // Sessions whose requestId is already in _waSessions are skipped, so a repeated run
            // queues nothing twice.
            sessions.forEach { migrated ->
                if (migrated.getString("requestId") in queuedAndAccepted) return@forEach
                // Completed sessions send their end time and total in the start payload; running
                // ones send only the start.
                val start = JSONObject().put("requestId", migrated.getString("requestId"))
                    .put("startedAt", migrated.getLong("startedAt"))
                if (migrated.getString("status") == "completed") {
                    start.put("endedAt", migrated.getLong("endedAt"))
                        .put("accumulatedSeconds", migrated.getLong("accumulatedSeconds"))
                }
                // Each sessionStart chains on the previous one through current.tailOperationId, so
                // they are sent in order.
                val operation = queue("task", row.id, "sessionStart", start, current.sequence + 1, current.tailOperationId)
                accepted.put(migrated)
                current = current.copy(
                    sequence = operation.sequence,
                    tailOperationId = operation.operationId,
                    syncStatus = "pending",
                )
            }
            payload.put("_waSessions", accepted)
            // One write at the end stores the merged sessions with the last sequence and tail.
            dao.putTask(current.copy(json = payload.toString()))
        }
    }

    // Merges server session records into the local _waSessions list without queuing anything or
    // touching the sequence. A missing task is ignored.
    fun acceptSessions(id: String, changed: List<JSONObject>) = db.durable {
        val row = dao.task(id) ?: return@durable
        val queued = outbox.pending().filter {
            it.entityType == "task" && it.entityId == id && it.command in TASK_SESSION_COMMANDS
        }.mapTo(mutableSetOf()) { JSONObject(it.payload).optString("requestId") }
        val payload = JSONObject(row.json)
        val current = (payload.optJSONArray("_waSessions") ?: JSONArray())
            .let { value -> (0 until value.length()).map(value::getJSONObject) }.toMutableList()
        changed.forEach { item ->
            // A session without a requestId is keyed by its remote id.
            val requestId = item.optString("requestId").ifBlank { item.optString("_id") }
            // A server entry whose requestId still has a pending local session operation is
            // skipped, so local state is not replaced before that operation is sent.
            if (requestId in queued) return@forEach
            val session = JSONObject()
                .put("remoteId", item.optString("_id"))
                .put("requestId", requestId)
                .put("status", item.optString("status"))
                .put("startedAt", item.optLong("startedAt"))
                .put("lastStartedAt", item.opt("lastStartedAt") ?: JSONObject.NULL)
                .put("endedAt", item.opt("endedAt") ?: JSONObject.NULL)
                .put("accumulatedSeconds", item.optLong("accumulatedSeconds"))
            // Matching is by remote id or requestId. A local session found by requestId gets its
            // remoteId filled in; an unmatched entry is appended.
            val index = current.indexOfFirst {
                it.optString("remoteId") == item.optString("_id") ||
                    it.optString("requestId") == requestId
            }
            if (index >= 0) current[index] = session else current += session
        }
        // Sessions are ordered by startedAt, and when the resulting array serializes the same as
        // the stored one, nothing is written.
        val value = JSONArray(current.sortedBy { it.optLong("startedAt") })
        if (value.toString() == (payload.optJSONArray("_waSessions") ?: JSONArray()).toString()) return@durable
        payload.put("_waSessions", value)
        dao.putTask(row.copy(json = payload.toString()))
    }

    // Local-only state: never queued upstream and no sequence bump, so unlike
    // `metadata()` it never conflicts with a sync.
    fun setLocal(id: String, key: String, value: Any?) = db.durable {
        // A missing task is ignored.
        val row = dao.task(id) ?: return@durable
        val payload = JSONObject(row.json)
        // Setting an equal value, or removing a key that is absent, writes nothing. A null value
        // removes the key.
        if (payload.opt(key) == (value ?: JSONObject.NULL) || (value == null && !payload.has(key))) return@durable
        if (value == null) payload.remove(key) else payload.put(key, value)
        dao.putTask(row.copy(json = payload.toString()))
    }

    // Flips the local _waPinned flag and queues the new value. An unset flag reads as false, so
    // the first call pins.
    fun pinTask(id: String) = db.durable {
        val row = requireNotNull(dao.task(id))
        val pinned = !JSONObject(row.json).optBoolean("_waPinned")
        val operation = queue("task", id, "pin", JSONObject().put("pinned", pinned),
            row.sequence + 1, row.tailOperationId)
        dao.putTask(row.copy(
            json = JSONObject(row.json).put("_waPinned", pinned).toString(),
            sequence = operation.sequence, tailOperationId = operation.operationId,
            syncStatus = "pending",
        ))
    }

    fun purge(id: String) = db.durable {
        val row = requireNotNull(dao.task(id))
        // Only a task already in the trash can be purged; otherwise check throws
        // task_not_in_trash.
        check(row.archived) { "task_not_in_trash" }
        // A task that never reached the server is deleted outright. Its pending operations are
        // closed as resolved locally, so nothing is sent for it.
        if (row.remoteId == null) {
            outbox.pending().filter { it.entityType == "task" && it.entityId == id }.forEach {
                outbox.putOperation(it.copy(state = "rejected_preserved", lastError = "resolved_locally"))
            }
            dao.deleteTask(id); return@durable
        }
        // A synced task keeps its row with the purge marker until the purge is acknowledged.
        val operation = queue(
            "task", id, "purge", JSONObject(), row.sequence + 1, row.tailOperationId,
        )
        // The _waPurged marker keeps the row hidden while the purge is queued.
        dao.putTask(
            row.copy(
                json = JSONObject(row.json).put("_waPurged", true).toString(),
                sequence = operation.sequence, tailOperationId = operation.operationId,
                syncStatus = "pending",
            ),
        )
    }

    // Lists pending purge operations, leaving out those already settled locally, optionally for
    // one task only.
    private fun purges(id: String? = null): List<OutboxOperation> = outbox.pending().filter {
        it.entityType == "task" && it.command == "purge" &&
            it.lastError != "resolved_locally" && (id == null || it.entityId == id)
    }

    // Maps each refused purge's task id to a message: the stored server error text when
    // ServerErrors knows it, else the raw lastError, else the operation state.
    fun refusedPurges(): Map<String, String> = purges()
        .filter { it.state in REFUSED_PURGE }
        .associate { it.entityId to (ServerErrors.storedText(it.lastError) ?: it.lastError ?: it.state) }

    // Settles refused purges for one task. Retry puts them back to pending for immediate attempt;
    // giving up closes them locally and removes the purge marker, so the task shows in the trash
    // again.
    fun settlePurge(id: String, retry: Boolean) = db.durable {
        val refused = purges(id).filter { it.state in REFUSED_PURGE }
        refused.forEach { operation ->
            outbox.putOperation(
                if (retry) operation.copy(state = "pending", retryAt = 0, lastError = null)
                else operation.copy(state = "rejected_preserved", lastError = "resolved_locally"),
            )
        }
        // With no refused purge, the row is left untouched.
        if (refused.isEmpty()) return@durable
        dao.task(id)?.let { row ->
            val payload = JSONObject(row.json)
            if (!retry) payload.remove("_waPurged")
            // The row's syncStatus becomes pending in both branches, and observe compares it
            // against REFUSED_PURGE when deciding whether a marked row shows.
            dao.putTask(row.copy(json = payload.toString(), syncStatus = "pending"))
        }
    }

    // remindAt is queued upstream; androidReminderAt keeps the time for this
    // device's own alarm.
    fun reminder(id: String, at: Long?, enabled: Boolean) = db.durable {
        // A trashed task throws from check.
        val row = requireNotNull(dao.task(id)); check(!row.archived)
        // The shared remindAt is set only when the reminder is enabled with a time. reminder(id,
        // 5000, false) queues remindAt as null while androidReminderAt stays 5000.
        val queuedAt = if (enabled && at != null) at else JSONObject.NULL
        val queued = JSONObject().put("remindAt", queuedAt)
        val payload = JSONObject(row.json)
            .put("remindAt", queuedAt)
            .put("androidReminderAt", at ?: JSONObject.NULL)
        // Re-enabling clears the off marker; disabling records the last fired
        // time as the marker.
        if (enabled) payload.remove("_waReminderOff")
        else payload.put("_waReminderOff", payload.optLong("reminderFiredAt"))
        // The queued payload carries only remindAt; the local alarm fields and the off marker stay
        // on this device.
        val operation = queue("task", id, "reminder", queued, 1 + row.sequence, row.tailOperationId)
        dao.putTask(row.copy(
            json = payload.toString(),
            sequence = operation.sequence, tailOperationId = operation.operationId,
            syncStatus = "pending",
        ))
    }

    // Moves the task into or out of the trash by queuing trash or restore. Only the archived
    // column changes; the JSON stays as it is.
    fun archive(id: String, archived: Boolean) = db.durable {
        val row = requireNotNull(dao.task(id))
        val operation = queue(
            "task", id, if (archived) "trash" else "restore", JSONObject(),
            row.sequence + 1, row.tailOperationId,
        )
        dao.putTask(row.copy(
            sequence = operation.sequence, tailOperationId = operation.operationId,
            syncStatus = "pending", archived = archived,
        ))
    }

    // The copy never lands in a Flow mirror project and drops per-task progress
    // and timer metadata.
    fun duplicate(id: String, projectId: String?) = db.durable {
        // Copies only the listed fields, resets status to inbox, and copies the body text. The
        // result then goes through create, so title checks, recurring anchors and the mirror rule
        // apply again.
        val source = requireNotNull(dao.task(id))
        val payload = JSONObject(source.json)
        val body = JSONObject().apply {
            listOf("title", "taskType", "priority", "metadata", "customFields", "dueAt")
                .filter(payload::has).forEach { put(it, payload[it]) }
            put("status", "inbox")
            // A mirror project becomes no project, and an absent projectId is written as JSON
            // null.
            put("projectId", outsideFlowProject(projectId) ?: JSONObject.NULL)
            put("body", notes.body(source.bodyRef))
        }
        // The metadata object belongs to the freshly parsed source payload, so removing keys here
        // leaves the source row unchanged.
        body.optJSONObject("metadata")?.apply {
            remove("androidTimerStartedAt")
            remove("androidTimeSessions")
            remove("pinned")
            remove("checkins")
            remove("streak")
            remove("lastRelapseAt")
        }
        create(body)
    }

    // Restores the task order saved by the last reorderTask. A missing or blank entry means there
    // is nothing to undo.
    fun undoOrder() = db.durable {
        val previous = outbox.syncState("taskOrderUndo")?.value?.takeIf(String::isNotBlank) ?: return@durable
        val ids = JSONArray(previous)
        val active = dao.tasks().filterNot(TaskRow::archived)
        // Saved ids that still match active tasks come first in saved order, followed by active
        // tasks missing from the saved list in DAO order. For saved [B, A] with active A, B, C,
        // the order is B, A, C.
        val ordered = buildList {
            (0 until ids.length()).forEach { index ->
                active.firstOrNull { it.id == ids.getString(index) }?.let(::add)
            }
            addAll(active.filter { row -> (0 until ids.length()).none { ids.getString(it) == row.id } })
        }
        // undo is null, so this reorder saves no undo of its own, and the entry is then cleared.
        queueOrder(ordered, undo = null)
        outbox.putSyncState(SyncState(scope, "taskOrderUndo", ""))
    }

    // Queues one reorder for the whole list. The operation is keyed to the first row, and its
    // sequence is one above the highest sequence in the list: rows at 2, 5 and 3 give 6.
    private fun queueOrder(all: List<TaskRow>, undo: List<String>?) {
        if (all.isEmpty()) return
        val first = all.first()
        val operation = queue("task", first.id, "reorder",
            JSONObject().put("orderedIds", JSONArray(all.map { it.id })),
            1 + (all.maxOfOrNull { it.sequence } ?: 0), null)
        // dependsOn is replaced with every unacknowledged tail in the list, so the reorder waits
        // for all pending changes of these tasks.
        val dependencies = all.mapNotNull { it.tailOperationId }
            .filterNot { outbox.operation(it)?.state == "acknowledged" }.distinct()
        outbox.putOperation(operation.copy(dependsOn = JSONArray(dependencies).toString()))
        undo?.let { ids ->
            outbox.putSyncState(SyncState(scope, "taskOrderUndo", JSONArray(ids).toString()))
        }
        // Every row gets orderIndex index + 1 and takes the reorder as its tail and sequence.
        all.forEachIndexed { index, row ->
            dao.putTask(row.copy(
                json = JSONObject(row.json).put("orderIndex", index + 1).toString(),
                sequence = operation.sequence,
                tailOperationId = operation.operationId,
                syncStatus = "pending",
            ))
        }
    }

    // Moves a task one step among the visible tasks of the same status and swaps its place with
    // that neighbour in the full list, so hidden tasks keep their positions.
    fun reorderTask(id: String, direction: Int, selection: String = "__all__") = db.durable {
        val all = dao.tasks().filterNot(TaskRow::archived)
            .sortedBy { JSONObject(it.json).optDouble("orderIndex") }.toMutableList()
        val row = requireNotNull(dao.task(id))
        val visible = TasksRepository.tasksForSelection(
            all.map(::task),
            dao.projects().map(::project),
            selection,
        ).map(TaskItem::id).toSet()
        // Only tasks that are both in the current selection and share the moved task's status
        // count as neighbours.
        val visibleSection = all.filter { it.id in visible && JSONObject(it.json).optString("status") == JSONObject(row.json).optString("status") }
        val index = visibleSection.indexOfFirst { it.id == id }
        // With no neighbour in that direction, for example moving the first task up, nothing
        // happens.
        val neighbor = visibleSection.getOrNull(index + direction) ?: return@durable
        // The order before the swap is saved for undoOrder.
        val previous = all.map(TaskRow::id)
        Collections.swap(all, all.indexOf(row), all.indexOf(neighbor))
        queueOrder(all, previous)
    }

    // The trimmed name must not be blank. orderIndex is the count of all stored projects, archived
    // ones included.
    fun createProject(name: String) = db.durable {
        require(name.isNotBlank())
        val id = UUID.randomUUID().toString()
        val operation = queue(
            "taskProject", id, "create", JSONObject().put("name", name.trim()),
            1, null,
        )
        ProjectRow(
            scope, id, null, JSONObject()
                .put("name", name.trim())
                .put("orderIndex", dao.projects().size)
                .put("_createdAt", now())
                .toString(),
            1, tailOperationId = operation.operationId, syncStatus = "pending",
        ).also(dao::putProject)
    }

    // Merges any keys into the project and queues them as a config operation. Each changed key's
    // previous value goes into _base, with JSON null for keys that were absent.
    fun updateProject(id: String, input: JSONObject) = db.durable {
        val body = JSONObject(input.toString())
        body.takeIf { it.has("name") }?.let {
            it.put("name", it.getString("name").trim())
            // A name is trimmed and must not be blank; other keys pass as given.
            require(it.getString("name").isNotBlank())
        }
        val old = requireNotNull(dao.project(id))
        // Mirror projects are read-only and throw mirror_readonly.
        check(!project(old).isSystemMirror) { "mirror_readonly" }
        val payload = JSONObject(old.json)
        body.keys().forEach { payload.put(it, body.get(it)) }
        val queued = JSONObject(body.toString()).apply {
            put("_base", JSONObject().also { base ->
                body.keys().forEach { base.put(it, JSONObject(old.json).opt(it) ?: JSONObject.NULL) }
            })
        }
        val operation = queue("taskProject", id, "config", queued, old.sequence + 1, old.tailOperationId)
        dao.putProject(old.copy(json = payload.toString(), sequence = operation.sequence,
            tailOperationId = operation.operationId, syncStatus = "pending"))
    }

    // Flips the pinned column and queues the new value. Mirror projects throw mirror_readonly.
    fun pinProject(id: String) = db.durable {
        val old = requireNotNull(dao.project(id))
        check(!project(old).isSystemMirror) { "mirror_readonly" }
        val operation = queue("taskProject", id, "pin", JSONObject().put("pinned", !old.pinned),
            old.sequence + 1, old.tailOperationId)
        dao.putProject(old.copy(pinned = !old.pinned, sequence = operation.sequence,
            tailOperationId = operation.operationId, syncStatus = "pending"))
    }

    // Re-arms project creates the server stopped as ambiguous_project_adoption. useExisting asks
    // to adopt the existing project; otherwise the _legacyRetry flag is dropped. Claims and errors
    // are cleared so the create is sent again.
    fun createAmbiguousProjectsAsNew(useExisting: Boolean = false) = db.durable {
        outbox.pending().filter {
            it.entityType == "taskProject" && it.command == "create" &&
                it.lastError == "ambiguous_project_adoption"
        }.forEach { operation ->
            val payload = JSONObject(operation.payload)
            if (useExisting) payload.put("_useExisting", true) else payload.remove("_legacyRetry")
            outbox.putOperation(operation.copy(
                payload = payload.toString(), state = "pending",
                lastError = null,
            ))
            dao.project(operation.entityId)?.let {
                dao.putProject(it.copy(syncStatus = "pending"))
            }
        }
        // The stored tasks error is cleared once the affected creates are re-armed.
        notes.recordState("tasksError", "")
    }

    // Reconciles pins with the server favorites set, which holds project remote ids and
    // "entity:task:<remoteId>" entries. For ids {"p1", "entity:task:t9"}, project p1 becomes
    // pinned, task t9 gets _waPinned, and other synced tasks lose the flag.
    fun acceptFavorites(ids: Set<String>) = db.durable {
        if (outbox.syncState("taskPinsShared")?.value != "1") {
            // Runs once, until taskPinsShared is "1". A project pinned only locally is first
            // unpinned, and pinProject then flips it back to pinned and queues that pin. A mirror
            // project is just unpinned.
            dao.projects().filter { it.pinned && it.remoteId != null && it.remoteId !in ids }.forEach { row ->
                dao.putProject(row.copy(pinned = false))
                // Mirror projects are never pinned through the outbox.
                if (!project(row).isSystemMirror) pinProject(row.id)
            }
            // A task pinned in legacy metadata but not in the favorites set has pinTask flip its
            // _waPinned flag and queue the result.
            dao.tasks().filterNot(TaskRow::archived).filter { it.remoteId != null }.forEach { row ->
                val metadata = JSONObject(row.json).optJSONObject("metadata") ?: return@forEach
                if (metadata.optBoolean("pinned") && "entity:task:${row.remoteId}" !in ids)
                    pinTask(row.id)
            }
            outbox.putSyncState(SyncState(scope, "taskPinsShared", "1"))
        }
        // Entities with a pending pin keep their local state until that pin is sent; other synced
        // rows follow the server set.
        val queued = outbox.pending().filter { it.command == "pin" }
            .mapTo(mutableSetOf()) { it.entityType to it.entityId }
        dao.projects().forEach { project ->
            val remoteId = project.remoteId ?: return@forEach
            if ("taskProject" to project.id in queued || project.pinned == (remoteId in ids)) return@forEach
            dao.putProject(project.copy(pinned = remoteId in ids))
        }
        dao.tasks().forEach { task ->
            val remoteId = task.remoteId ?: return@forEach
            if ("task" to task.id in queued) return@forEach
            setLocal(task.id, "_waPinned", if ("entity:task:$remoteId" in ids) true else null)
        }
    }

    // Moves a non-mirror, active project one step. coerceIn keeps the target inside the list, so
    // moving the first project up or the last one down does nothing.
    fun reorderProject(id: String, direction: Int) = db.durable {
        val all = dao.projects()
            .filter { !it.archived && !project(it).isSystemMirror }
            .sortedBy { project(it).orderIndex }.toMutableList()
        val index = all.indexOfFirst { it.id == id }
        val target = (index + direction).coerceIn(0, all.lastIndex)
        if (index == target) return@durable
        Collections.swap(all, index, target)
        // The reorder waits for every unacknowledged project tail in the list, and the operation's
        // sequence is one above the highest project sequence.
        val dependencies = all.mapNotNull { it.tailOperationId }
            .filterNot { outbox.operation(it)?.state == "acknowledged" }
        val operation = queue("taskProject", id, "reorder",
            JSONObject().put("orderedIds", JSONArray(all.map { it.id })),
            (all.maxOfOrNull { it.sequence } ?: 0) + 1, null)
        outbox.putOperation(operation.copy(dependsOn = JSONArray(dependencies).toString()))
        // Project orderIndex is written zero-based, unlike the task reorder, which starts at 1.
        all.forEachIndexed { order, row ->
            dao.putProject(row.copy(json = JSONObject(row.json).put("orderIndex", order).toString(),
                sequence = operation.sequence, tailOperationId = operation.operationId,
                syncStatus = "pending"))
        }
    }

    // Linked tasks are unassigned before the project is archived, so they stay
    // active work; restoreProject can reassign them.
    fun deleteProject(id: String) = db.durable {
        // Mirror projects throw from check before anything changes.
        val project = requireNotNull(dao.project(id))
        // Mirror projects can never be deleted.
        check(!project(project).isSystemMirror)
        // Each active linked task is unassigned through update, which queues one change per task.
        val linked = dao.tasks().filterNot(TaskRow::archived).filter {
            JSONObject(it.json).stringOrNull("projectId") == id
        }
        linked.forEach { task -> update(task.id, JSONObject().put("projectId", JSONObject.NULL)) }
        // The delete waits for every queued task change that carries a projectId.
        val carrying = outbox.pending().filter {
            // This includes the unassignments just queued, so the server sees every task leave the
            // project before the delete.
            it.entityType == "task" && JSONObject(it.payload).has("projectId")
        }.map { it.operationId }
        // queue stores the operation as pending, and it is rewritten at once with the merged
        // dependencies and a delayed retry_wait state.
        val operation = queue(
            "taskProject", id, "delete", JSONObject(), project.sequence + 1, project.tailOperationId,
        )
        val dependencies = JSONArray(operation.dependsOn).let { array ->
            (0 until array.length()).map { array.getString(it) }
        } + carrying
        // Held for 15 seconds so that restoreProject can still take it back.
        outbox.putOperation(operation.copy(
            dependsOn = JSONArray(dependencies.distinct()).toString(),
            state = "retry_wait",
            retryAt = System.currentTimeMillis() + PROJECT_UNDO_MILLIS,
        ))
        // The undo record keeps the project's prior sequence, tail and syncStatus and the
        // unassigned task ids, which is what restoreProject puts back.
        outbox.putSyncState(SyncState(scope, "projectUndo:$id", JSONObject()
            .put("operation", operation.operationId)
            .put("sequence", project.sequence)
            .put("tail", project.tailOperationId ?: JSONObject.NULL)
            .put("syncStatus", project.syncStatus)
            .put("tasks", JSONArray(linked.map(TaskRow::id)))
            .toString()))
        dao.putProject(project.copy(
            sequence = operation.sequence, tailOperationId = operation.operationId,
            syncStatus = "pending", archived = true,
        ))
    }

    // Takes back a project deletion whose delete operation is still pending or waiting and has
    // never been attempted; anything else throws project_deleted. A missing undo record reads as
    // "{}" and throws the same way.
    fun restoreProject(id: String) = db.durable {
        val undo = JSONObject(outbox.syncState("projectUndo:$id")?.value ?: "{}")
        val operation = undo.stringOrNull("operation")?.let(outbox::operation)
        // Restore only while the queued delete has not been attempted yet.
        if (operation == null || operation.state !in setOf("pending", "retry_wait") ||
            operation.attempt != 0) error("project_deleted")
        // The delete operation is closed as resolved locally, and the undo record is cleared so a
        // second restore throws.
        outbox.putOperation(operation.copy(
            state = "rejected_preserved", lastError = "resolved_locally",
        ))
        outbox.putSyncState(SyncState(scope, "projectUndo:$id", "{}"))
        val project = requireNotNull(dao.project(id))
        // The project goes back to its pre-delete sequence, tail and syncStatus and leaves the
        // archive.
        dao.putProject(project.copy(
            sequence = undo.getLong("sequence"),
            tailOperationId = undo.stringOrNull("tail"),
            syncStatus = undo.getString("syncStatus"),
            archived = false,
        ))
        val tasks = undo.getJSONArray("tasks")
        val linked = (0 until tasks.length()).mapNotNull { dao.task(tasks.getString(it)) }
        // Only tasks still active and still without a project are relinked, so a task moved
        // elsewhere in the meantime stays where it is. Each relink queues an update.
        linked.filterNot(TaskRow::archived)
            .filter { JSONObject(it.json).stringOrNull("projectId") == null }
            .forEach { update(it.id, JSONObject().put("projectId", id)) }
    }

    // Stores a server task. The remote id maps to a local id when the task was created on this
    // device.
    fun acceptTask(remote: JSONObject) = db.durable {
        val remoteId = remote.getString("_id")
        val localId = outbox.localMapping("task", remoteId)?.localId ?: remoteId
        val old = dao.task(localId)
        val clean = remote.toString()
        val archived = remote.isArchived()
        // The shadow is written even when the row is skipped below, so the latest server version
        // and body hash are always recorded.
        outbox.putShadow(
            RemoteShadow(
                scope, "task", localId, clean, BodyCodec.hash(remote.optString("body")),
                null, archived,
            ),
        )
        // A row with local changes not yet acknowledged keeps its local data.
        if (old != null && old.sequence > old.acknowledgedSequence) return@durable
        val payload = JSONObject(remote.toString())
        old?.let {
            val current = JSONObject(it.json)
            // Device-local keys survive a remote copy that does not carry them.
            TasksRepository.LOCAL_KEYS.forEach { key ->
                if (!payload.has(key) && current.has(key)) {
                    // Device-local keys from LOCAL_KEYS survive when the server copy lacks them.
                    payload.put(key, current.get(key))
                }
            }
        }
        // A non-null shared remindAt overwrites this device's alarm time. A null remindAt leaves
        // androidReminderAt as carried over above.
        if (!payload.isNull("remindAt")) {
            // The local alarm follows the shared remindAt.
            payload.put("androidReminderAt", payload.get("remindAt"))
        }
        // The body text goes to the notes store, and only its reference is kept on the row.
        payload.remove("body")
        // A server project id is translated to the local id of a project created on this device.
        payload.stringOrNull("projectId")?.let { remoteProjectId ->
            payload.put("projectId", outbox.localMapping("taskProject", remoteProjectId)?.localId
                ?: remoteProjectId)
        }
        // The row keeps its local sequence, acknowledged sequence and tail, so pending operation
        // chains stay intact.
        dao.putTask(
            TaskRow(
                scope, localId, remoteId, payload.toString(),
                notes.putBody(remote.optString("body")), old?.sequence ?: 0,
                old?.acknowledgedSequence ?: 0, old?.tailOperationId, archived = remote.isArchived(),
            ),
        )
    }

    // Takes a snapshot of synced, active projects with no unacknowledged change, keyed to their
    // current sequence, for later use by forgetMissingProjects.
    fun confirmedProjects(): Map<String, Long> = dao.projects()
        .filter { it.remoteId != null && !it.archived && it.sequence == it.acknowledgedSequence }
        .associate { it.id to it.sequence }

    // Archives confirmed projects that a complete remote listing no longer
    // contains, unless they changed since they were confirmed.
    fun forgetMissingProjects(confirmed: Map<String, Long>, listed: Set<String>) = db.durable {
        // A project is archived only if the listing lacks its remote id and its sequence still
        // equals both the snapshot and its acknowledged sequence. A project confirmed at 4 but now
        // at 5 is kept.
        confirmed.forEach { (id, sequence) ->
            val row = dao.project(id) ?: return@forEach
            if (!row.archived && row.remoteId !in listed &&
                row.sequence == sequence && row.sequence == row.acknowledgedSequence
            ) dao.putProject(row.copy(archived = true))
        }
    }

    // Stores a server project under its local id, skipping rows with unacknowledged local changes.
    // pinned is kept from the old row, since acceptFavorites manages pins.
    fun acceptProject(remote: JSONObject) = db.durable {
        val remoteId = remote.getString("_id")
        val localId = outbox.localMapping("taskProject", remoteId)?.localId ?: remoteId
        val old = dao.project(localId)
        if (old != null && old.sequence > old.acknowledgedSequence) return@durable
        dao.putProject(
            ProjectRow(
                scope, localId, remoteId, remote.toString(), old?.sequence ?: 0,
                old?.acknowledgedSequence ?: 0, old?.tailOperationId,
                pinned = old?.pinned ?: false,
            ),
        )
    }
}
