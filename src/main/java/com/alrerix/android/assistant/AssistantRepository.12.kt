/*
 * Persists the state of an assistant conversation turn. It records engine and settings changes on
 * the thread, saves streamed partial replies with throttling, and turns a finished model response
 * into a stored message and an operation state. It also stores tool results and idempotent
 * note-title edits. Threads and operations arrive in Ref holders, and most steps read the stored
 * row back from the DAO and copy it, so the saved row, not the caller's snapshot, is the base of
 * each update. A "stopped" operation state read from the DAO ends streaming and keeps finalization
 * from overwriting that stop.
 */
package com.alrerix.android.assistant

import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.SyncState
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class AssistantRepository(
    private val store: AssistantStore,
    private val notes: LocalNotesStore,
    private val world: AssistantWorld,
    private val active: () -> Boolean,
) {
    private val dao: AssistantDao = store.dao

    /**
     * Built on first use, which is the first call to wake.
     */
    private val actions by lazy { AssistantActions(notes, world) }

    /**
     * The engine is compared with the caller's snapshot rather than the stored row. A "config"
     * change is queued only when they differ, and a null context is saved as JSON null under
     * "window".
     */
    private fun updateThreadEngine(threadRef: Ref.ObjectRef<AssistantThread>, engine: String, models: JSONObject, context: Long?) {
        val current = requireNotNull(dao.thread(threadRef.element.id))
        // Example: snapshot engine "a" and argument "a" keep whatever engine is stored, even if it
        // is not "a".
        val nextEngine = if (engine != threadRef.element.engine) engine else current.engine
        val settings = AssistantContext.moved(JSONObject(current.settings), threadRef.element.engine, engine, models)
            .put("window", context ?: JSONObject.NULL)
            .put("catalog", models)
            .toString()
        dao.thread(current.copy(engine = nextEngine, settings = settings))
        if (engine != threadRef.element.engine) enqueue(threadRef.element.id, "config", JSONObject().put("engine", engine))
    }

    /**
     * Saves the serialized state and marks the operation "waiting", then reports the turn with the
     * flag set and "awaiting_approval".
     */
    private fun storeApprovalWait(operationRef: Ref.ObjectRef<AssistantOperation>, state: JSONObject) {
        dao.operation(operationRef.element.copy(state = "waiting", response = store.putText(state.toString())))
        reportTurn(operationRef.element, true, "awaiting_approval")
    }

    private fun storeToolResults(operationRef: Ref.ObjectRef<AssistantOperation>, state: JSONObject, message: JSONObject, result: JSONArray) {
        dao.operation(operationRef.element.copy(response = store.putText(state.toString())))
        val record = requireNotNull(dao.message(message.getString("messageId")))
        val metadata = JSONObject(record.metadata)
        // Only the last 12 tool results are kept on the message.
        val bounded = JSONArray()
        // Example: 20 results start the index at 8, keeping entries 8 to 19. Five results start it
        // at 0 and keep all five.
        var index = maxOf(0, result.length() - 12)
        while (index < result.length()) bounded.put(result.getJSONObject(index)).also { index += 1 }
        dao.message(record.copy(metadata = boundedMetadata(metadata.put("results", bounded)).toString()))
    }

    private fun completeTurn(threadRef: Ref.ObjectRef<AssistantThread>, operationRef: Ref.ObjectRef<AssistantOperation>, state: JSONObject) {
        val current = requireNotNull(dao.thread(threadRef.element.id))
        // Auto-titling is read from the stored settings before the operation is marked "done".
        if (JSONObject(current.settings).optBoolean("autoTitle")) title(threadRef.element.id)
        dao.operation(operationRef.element.copy(state = "done", response = store.putText(state.toString())))
        reportTurn(operationRef.element, false, "done")
    }

    private fun markSending(operationRef: Ref.ObjectRef<AssistantOperation>, state: JSONObject) {
        dao.operation(operationRef.element.copy(state = "sending", response = store.putText(state.toString())))
    }

    private fun countEstimatedTokens(threadRef: Ref.ObjectRef<AssistantThread>, input: String, state: JSONObject) {
        val current = requireNotNull(dao.thread(threadRef.element.id))
        // The estimate counts the input, the state's message history and TOOLS.
        val settings = JSONObject(current.settings).put("estimatedTokens", AssistantContext.estimate(input, state.getJSONArray("messages"), TOOLS))
        dao.thread(current.copy(settings = settings.toString()))
    }

    // Saves the streamed reply at most every 400 ms unless forced, and only when its length changed.
    private fun persistPartial(buffer: StringBuilder, reasoning: StringBuilder, lastFingerprint: Ref.ObjectRef<String>, lastSave: Ref.LongRef, replyId: String, threadRef: Ref.ObjectRef<AssistantThread>, operation: AssistantOperation, force: Boolean) {
        val now = System.currentTimeMillis()
        val fingerprint = "${buffer.length}:${reasoning.length}"
        // The fingerprint holds only the two lengths, so a forced save is still skipped when
        // neither length changed, and nothing is saved while both buffers are empty.
        if (buffer.isEmpty() && reasoning.isEmpty() || fingerprint == lastFingerprint.element) return
        // Example: with the last save at 1000 and now at 1300, an unforced call returns here. The
        // fingerprint is left unchanged, so the next event tries again.
        if (!force && now - lastSave.element < 400L) return
        lastFingerprint.element = fingerprint
        lastSave.element = now
        store.db.durable {
            val existing = dao.message(replyId)
            dao.message(AssistantMessage(
                id = replyId,
                thread = threadRef.element.id,
                role = "assistant",
                content = store.putText(buffer.toString()),
                sequence = existing?.sequence ?: nextSequence(threadRef.element.id),
                operation = operation.id,
                metadata = boundedMetadata(JSONObject().put("incomplete", true).put("operationId", operation.id).put("reasoning", reasoning.toString())).toString(),
            ))
        }
    }

    /**
     * Returns false to tell the caller to stop consuming events, either when inactive or when the
     * stored operation is "stopped". Other event types still go through persistPartial, which
     * returns early because the lengths did not change.
     */
    private fun handleTurnEvent(event: JSONObject, buffer: StringBuilder, reasoning: StringBuilder, lastFingerprint: Ref.ObjectRef<String>, lastSave: Ref.LongRef, replyId: String, threadRef: Ref.ObjectRef<AssistantThread>, operation: AssistantOperation): Boolean {
        if (!active()) return false
        if (dao.operation(operation.id)?.state == "stopped") return false
        when (event.optString("type")) {
            "content_delta" -> buffer.append(event.optString("text"))
            "reasoning_delta" -> reasoning.append(event.optString("text"))
        }
        persistPartial(buffer, reasoning, lastFingerprint, lastSave, replyId, threadRef, operation, force = false)
        return true
    }

    private fun finishTurn(completion: JSONObject, reasoning: StringBuilder, reply: String, assistantId: String, threadRef: Ref.ObjectRef<AssistantThread>, operation: AssistantOperation, operationRef: Ref.ObjectRef<AssistantOperation>, state: JSONObject, completionResult: JSONObject) {
        // A non-blank reply replaces the partial row with the same id. It is marked incomplete
        // only when finish_reason is "length", and streamed reasoning falls back to the
        // completion's own reasoning.
        if (reply.isNotBlank()) {
            val existing = dao.message(assistantId)
            val saved = AssistantMessage(
                id = assistantId,
                thread = threadRef.element.id,
                role = "assistant",
                content = store.putText(reply),
                sequence = existing?.sequence ?: nextSequence(threadRef.element.id),
                operation = operation.id,
                metadata = boundedMetadata(JSONObject()
                    .put("results", state.getJSONArray("results"))
                    .put("operationId", operation.id)
                    .put("finish", completion.optString("finish_reason"))
                    .put("createdAt", System.currentTimeMillis())
                    .put("incomplete", completion.optString("finish_reason") == "length")
                    .put("reasoning", reasoning.toString().ifBlank { completionResult.optString("reasoning") })).toString(),
            )
            dao.message(saved)
            enqueue(threadRef.element.id, "append", JSONObject().put("messageId", saved.id))
        } else completionResult.optJSONArray("tool_calls")?.takeIf { it.length() > 0 }?.let {
            dao.message(assistantId)?.let { message ->
                dao.message(message.copy(metadata = boundedMetadata(JSONObject(message.metadata).put("incomplete", false).put("reasoning", reasoning.toString())).toString()))
            }
        }
        state.getJSONArray("messages").put(completionResult)
        // Read after the reply is saved, so a stop issued during streaming still wins.
        val terminal = dao.operation(operation.id)?.state == "stopped"
        val calls = completionResult.optJSONArray("tool_calls")
        if (!terminal && calls != null && calls.length() > 0) state.put("calls", calls)
        // Auto-titling runs only for a full text reply with no pending calls.
        if (!terminal && !state.has("calls") && reply.isNotBlank() && completion.optString("finish_reason") != "length") {
            val current = requireNotNull(dao.thread(threadRef.element.id))
            if (JSONObject(current.settings).optBoolean("autoTitle")) title(threadRef.element.id)
        }
        // Example: a stopped turn stays "stopped", a turn with calls becomes "pending", and any
        // other turn becomes "done".
        dao.operation(operationRef.element.copy(
            state = if (terminal) "stopped" else if (state.has("calls")) "pending" else "done",
            response = store.putText(state.toString()),
        ))
        // Pending and stopped turns are not reported here.
        if (!terminal && !state.has("calls")) reportTurn(operationRef.element, false, "done")
    }

    private fun wake(vararg domains: String) {
        val changed = world.changed
        (actions.pending + domains).toSet().forEach { changed(it) }
        actions.pending.clear()
    }

    private fun setTitle(input: JSONObject, replay: String): JSONObject {
        val result = notes.db.durable {
            // The outcome is stored per operation so a repeated call returns the same result.
            val key = "assistant-effect:$replay"
            // A stored outcome is returned before any checks, so a replay succeeds even if the
            // note has since changed.
            notes.dao.syncState(key)?.value?.let { return@durable JSONObject(it) }
            val id = input.getString("noteId")
            val current = notes.dao.note(id)
            // A missing note, an archived note and a note from another scope all fail the same way
            // with IllegalStateException.
            if (current == null || current.archived || current.scope != notes.scope) error("note_unavailable")
            val title = input.optString("title").trim()
            // Throws IllegalArgumentException with "title_required" when the trimmed title is
            // empty.
            if (title.isEmpty()) require(false) { "title_required" }
            val result = if (title == current.title) JSONObject().put("noteId", id).put("status", "unchanged")
                .put("note", "The note already has this title. Nothing changed.")
            else notes.editMetadata(id, JSONObject().put("title", title)).let {
                JSONObject().put("noteId", it.id).put("title", it.title).put("status", "saved_on_device")
            }
            // Written inside the same durable block as the edit, so the edit and its replay record
            // are saved together.
            notes.dao.putSyncState(SyncState(notes.scope, key, result.toString()))
            result
        }
        // A replayed "saved_on_device" result also triggers a wake, since this reads only the
        // returned status.
        if (result.optString("status") == "saved_on_device") wake("notes")
        return result
    }

    /**
     * Returns null to let the action go ahead. It returns a status only for "propose_edit" on the
     * note that a meeting is recording into.
     */
    private fun meetingBusy(input: JSONObject): JSONObject? {
        if (input.optString("action") != "propose_edit") return null
        val target = input.optString("noteId").ifBlank { return null }
        // A failing meetingNote call is treated as no meeting in progress.
        if (runCatching { world.meetingNote() }.getOrNull() != target) return null
        return JSONObject().put("status", "meeting_recording").put("noteId", target)
            .put("hint", "A meeting is still recording into this note, so its body is read-only until the meeting ends. Nothing was changed. Write the proposed text in your reply and tell the person the change can be made in the note when the meeting ends.")
    }
}
