/*
 * Turns user requests into queued assistant work for a thread. send and continueTurn record a user
 * message and enqueue a "turn" operation, transform enqueues a "transform" over a selected range
 * of a document, and stop cancels running work. Each of these runs its changes inside one
 * store.db.durable block. Operation state is a string moving through pending, sending, waiting,
 * uncertain, retry, stopped and done. Status operations form a per-thread sequence ordered by a
 * "seq" number kept in their payload.
 */
package com.alrerix.android.assistant

import com.alrerix.android.local.LocalNotesStore
import org.json.JSONArray
import org.json.JSONObject

class AssistantRepository private constructor(
    private val store: AssistantStore,
    private val notes: LocalNotesStore,
    private val remote: AssistantRemote,
    private val world: AssistantWorld,
    private val dao: AssistantDao,
) {
    /**
     * Returns the new operation id. Context and mention chips are resolved before the durable
     * block. The thread is then read again inside the block, so a thread archived in between makes
     * the call fail.
     */
    fun send(
        threadId: String,
        instruction: String,
        title: String,
        body: String,
        selection: String,
        scopeDays: Int = 0,
        scopeFolder: String? = null,
        contextNoteId: String?,
        alsoOpen: List<String> = emptyList(),
        visible: String?,
        resume: String?,
        meeting: AssistantMeeting?,
    ): String {
        require(instruction.isNotBlank())
        val thread = requireNotNull(dao.thread(threadId))
        val source = turnSource(thread, contextNoteId, title, body, selection, scopeDays, scopeFolder, alsoOpen, AssistantContext.onlyNoteMetadata(instruction), meeting)
        // Chips stored by reference take precedence over the inline JSON kept on the thread.
        val savedChips = thread.chipsRef?.let(store::text) ?: thread.chips
        val chips = JSONArray(savedChips)
        // mention edits each chip object in place, so the enriched chips are what later lands in
        // the message metadata as quotes.
        for (index in 0 until chips.length()) mention(chips.getJSONObject(index))
        return store.db.durable {
            val current = requireNotNull(dao.thread(threadId))
            require(!current.archived)
            val operation = id()
            val settings = JSONObject(current.settings)
            val metadata = JSONObject().put("source", source).put("quotes", chips).also { meta ->
                meeting?.let { meta.put("meeting", JSONObject().put("key", it.key).put("text", it.reference)) }
                // When a different text is shown, the typed instruction is kept in the metadata.
                if (visible != null) meta.put("instruction", instruction)
            }
            // boundedMetadata is applied to the whole metadata, including the source and the
            // enriched quotes.
            val message = addMessage(threadId, "user", visible ?: instruction, operation, boundedMetadata(metadata))
            val now = System.currentTimeMillis()
            // Auto-titling happens only when the message just added is the thread's single user
            // message, so only the first request names the thread, cut to 120 characters.
            dao.thread(
                current.copy(
                    title = if (settings.optBoolean("autoTitle") && dao.messages(threadId).count { it.role == "user" } == 1) (visible ?: instruction).take(120) else current.title,
                    draft = "",
                    draftRef = null,
                    chips = "[]",
                    chipsRef = null,
                    updatedAt = now,
                ),
            )
            // Turns left uncertain in this thread are closed as stopped before the new turn is
            // queued. Their partial output is kept and the remote side is asked to cancel.
            dao.operations().filter { it.threadId == threadId && it.kind == "turn" && it.state == "uncertain" }.forEach {
                dao.operation(it.copy(state = "stopped"))
                reportTurn(it, false, "interrupted")
                preservePartial(it.id)
                remote.cancel(it.id)
            }
            // A plain follow-up while a turn of this thread is still running steers that turn.
            val steer = chips.length() == 0 && visible == null && selection.isBlank() &&
                resume == null && dao.operations().any { it.threadId == threadId && it.kind == "turn" && (it.state == "sending" || it.state == "waiting") }
            // Uncertain turns were just stopped, so only sending or waiting turns can make steer
            // true. The payload carries the message id rather than its text.
            enqueue(
                threadId,
                "turn",
                JSONObject()
                    .put("messageId", message.id)
                    .put("engine", AssistantContext.engine(current.engine))
                    .put("permission", current.permission)
                    .also { work ->
                        resume?.let { work.put("resume", it) }
                        if (steer) work.put("steer", true)
                    },
                operation,
            )
            operation
        }
    }

    /**
     * Fills a mention chip with the current content of the entity it names; other chip types are
     * left as they are. An entity that no longer exists leaves the chip without those fields.
     */
    private fun mention(chip: JSONObject) {
        if (chip.optString("type") != "mention") return
        when (chip.optString("entityType", "note")) {
            "note" -> notes.dao.note(chip.optString("noteId"))?.let { note ->
                chip.put("title", note.title).put("hash", note.contentHash)
                // Body text is capped at 24,000 characters and is added only when the note has a
                // stored body reference.
                note.bodyRef?.let { ref -> chip.put("text", notes.body(ref).take(24_000)) }
            }
            "folder" -> notes.dao.folder(chip.optString("entityId"))?.let {
                // A folder lists at most 100 of its non-archived notes, as id and title only.
                chip.put("title", it.name).put("notes", JSONArray(notes.dao.notes().filter { row -> row.folderId == it.id && !row.archived }.take(100).map { row -> JSONObject().put("id", row.id).put("title", row.title) }))
            }
            else -> runCatching {
                    AssistantActions(notes, world)
                        .read(if (chip.optString("entityType") == "task") "get_task" else "get_card", JSONObject().put(if (chip.optString("entityType") == "task") "taskId" else "cardId", chip.optString("entityId")))
                }.getOrNull()?.let { chip.put("entity", it) }
        }
    }

    /**
     * Example: for document "hello world", from 0 and to 5 select "hello". An empty range, a
     * negative from, or a to past the end fails with select_text_first.
     */
    fun transform(threadId: String, noteId: String, label: String, instruction: String, document: String, from: Int, to: Int): String {
        return store.db.durable {
            require(from in 0..to && to <= document.length && from < to) { "select_text_first" }
            val operation = id()
            val selected = document.substring(from, to)
            // The message shows a short preview; the whole document is passed by content reference.
            val visible = "$label: «${selected.trim().take(160)}»"
            addMessage(threadId, "user", visible, operation, JSONObject().put("transform", true))
            // from and to index into the text saved under originalRef, not into the preview.
            enqueue(
                threadId,
                "transform",
                JSONObject().put("noteId", noteId).put("label", label).put("instruction", instruction).put("originalRef", store.putText(document)).put("from", from).put("to", to),
                operation,
            )
            operation
        }
    }

    /**
     * Cancels every running turn, transform, compact or title operation of the thread, marking
     * each stopped with error canceled. Only turns get an interrupted status report.
     */
    fun stop(threadId: String) {
        store.db.durable {
            dao.operations().filter { it.threadId == threadId && it.kind in setOf("turn", "transform", "compact", "title") && it.state in RUNNING }.forEach {
                dao.operation(it.copy(state = "stopped", error = "canceled"))
                if (it.kind == "turn") reportTurn(it, false, "interrupted")
                preservePartial(it.id)
                remote.cancel(it.id)
            }
        }
    }

    /**
     * Queues a status operation for a turn. It is queued when the turn's latest status said
     * generating, or when a generating turn now awaits approval; otherwise nothing is queued. The
     * new seq is one above the thread's highest, e.g. 4 becomes 5, or 1 when none exists.
     */
    private fun reportTurn(operation: AssistantOperation, generating: Boolean, status: String?) {
        val report = generating && status == "awaiting_approval"
        val reports = statuses(operation.threadId)
        val latest = reports.lastOrNull { it.second.optString("requestId") == operation.id }?.second
        // Only turns last reported as generating get a new status, unless approval is awaited.
        if (!report && latest?.getBoolean("generating") != true) return
        enqueue(
            operation.threadId,
            "status",
            JSONObject().put("seq", (reports.lastOrNull()?.second?.optLong("seq") ?: 0L) + 1).put("requestId", operation.id).put("generating", generating).apply {
                status?.let { put("status", it) }
            },
        )
    }
    /**
     * Status payloads without a seq sort after all numbered ones, because they count as
     * Long.MAX_VALUE.
     */
    private fun statuses(threadId: String) =
        dao.operations().filter { it.kind == "status" && it.threadId == threadId }
            .map { it to JSONObject(store.text(it.payloadRef)) }
            .sortedBy { (_, payload) -> payload.optLong("seq", Long.MAX_VALUE) }

    /**
     * Keeps only the newest pending or retry status per thread. With ready seqs 3, 4 and 5, seq 5
     * stays (a retry becomes pending), and 3 and 4 are marked done with a superseded payload.
     */
    private fun reviveStatus() {
        for (threadId in dao.operations().filter { it.kind == "status" && it.state in setOf("pending", "retry") }.map { it.threadId }.toSet()) {
            val ready = statuses(threadId).map { it.first }.filter { it.state in setOf("pending", "retry") }
            for (operation in ready) {
                if (operation.id == ready.last().id) {
                    if (operation.state == "retry") dao.operation(operation.copy(state = "pending"))
                } else {
                    dao.operation(operation.copy(state = "done", payloadRef = store.putText("{\"superseded\":true}")))
                }
            }
        }
    }

    /**
     * Asks the assistant to continue its last non-deleted answer by sending a fixed prompt that
     * resumes that answer's operation. The original request is the user message sharing that
     * answer's operationId. With no answer yet, resume is null and the prompt ends with an empty
     * instruction.
     */
    fun continueTurn(
        threadId: String,
        title: String,
        body: String,
        selection: String,
        visible: String = "Continuar",
        contextNoteId: String? = "\u0000same-note",
        meeting: AssistantMeeting? = null,
    ): String {
        val messages = dao.messages(threadId)
        val latest = messages.lastOrNull { it.role == "assistant" && !it.deleted }
        val request = latest?.let { partial -> dao.messages(threadId).firstOrNull { it.role == "user" && it.operationId == partial.operationId } }
        // Prefer the typed instruction kept in the metadata over the shown text.
        val originalInstruction = request?.let { stored ->
            JSONObject(stored.metadata).optString("instruction").ifBlank { store.text(stored.textRef) }
        }
        // Resume the operation of the last answer.
        return send(
            threadId,
            "Continue exactly from the preserved partial answer. Do not repeat previous text. Keep the language and intent of the original human request: ${originalInstruction.orEmpty()}",
            title,
            body,
            selection,
            contextNoteId = contextNoteId,
            visible = visible,
            resume = latest?.operationId,
            meeting = meeting,
        )
    }

}

/**
 * States that stop treats as still running; stopped, done and retry operations are left alone.
 */
private val RUNNING = setOf("pending", "sending", "waiting", "uncertain")
