/*
 * Manages assistant operations and chat threads on top of a DAO for records and a store for text
 * blobs referenced by id. Operation results are JSON documents kept in the store. Each change
 * rewrites the JSON, stores it as new text and points the operation's resultRef at it, all inside
 * store.db.durable blocks. Tool calls that need consent move an operation from waiting to pending
 * once every call carries a decision, and per-hunk edit review feeds its assembled text into
 * approve. Threads can also be exported as text and saved as a note once per content state.
 */
package com.alrerix.android.assistant

import com.alrerix.android.local.LocalNotesStore
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AssistantRepository(
    private val dao: AssistantDao,
    private val store: AssistantStore,
    private val notes: LocalNotesStore,
) {
    /**
     * Returns the conversation rounds of a turn operation, keyed by its id. A missing id,
     * operation or reference, an unparsable result, or an empty rounds array each yield an empty
     * map instead of an error.
     */
    private fun replayOf(operationId: String?): Map<String, JSONArray> {
        if (operationId.isNullOrBlank()) return emptyMap()
        val operation = dao.operation(operationId) ?: return emptyMap()
        if (operation.kind != "turn") return emptyMap()
        val reference = operation.resultRef ?: return emptyMap()
        val messages =
            runCatching { JSONObject(store.text(reference)).optJSONArray("messages") }
                .getOrNull() ?: return emptyMap()
        val rounds = AssistantContext.rounds(messages)
        return rounds.takeIf { it.length() != 0 }?.let { mapOf(operation.id to it) } ?: emptyMap()
    }

    /**
     * Moves an unsettled operation back to pending. Done and waiting operations are rejected with
     * IllegalArgumentException, so waiting ones have to go through approval.
     */
    fun retry(operationId: String) {
        store.db.durable {
            val operation = requireNotNull(dao.operation(operationId))
            require(operation.state !in listOf("done", "waiting"))
            dao.operation(operation.copy(state = "pending"))
        }
    }

    /**
     * Records a decision for one call, or for every call when callId is null. The operation
     * becomes pending once all calls in the result have a decision and otherwise stays waiting.
     */
    fun approve(operationId: String, callId: String?, approved: Boolean, edited: String? = null) =
        store.db.durable {
            val operation = requireNotNull(dao.operation(operationId))
            require(operation.state == "waiting")
            val reference = requireNotNull(operation.resultRef)
            val result = JSONObject(store.text(reference))
            val decisions = result.optJSONObject("decisions") ?: JSONObject()
            val calls = result.getJSONArray("calls")
            repeat(calls.length()) { index ->
                val call = calls.getJSONObject(index)
                // When a callId is given, other calls keep whatever decision they already had.
                if (callId != null && call.getString("id") != callId) return@repeat
                decisions.put(call.getString("id"), approved)
                // An approved propose_edit call that has been partly reviewed gets its final text
                // rebuilt. Reviewed hunks use their stored text and unreviewed ones default to the
                // proposed replacement, so approving accepts the rest. Arguments that are not
                // valid JSON are left untouched.
                if (approved && edited == null) {
                    val function = call.getJSONObject("function")
                    runCatching { JSONObject(function.getString("arguments")) }.getOrNull()?.let { arguments ->
                        if (
                            arguments.optString("action") == "propose_edit" &&
                                arguments.has("review")
                        ) {
                            val original = arguments.getString("originalText")
                            val proposed = arguments.optString("proposedText", arguments.getString("content"))
                            val hunks = AssistantDiff.hunks(original, proposed)
                            val review = arguments.getJSONObject("review")
                            val decisionsMap =
                                hunks.indices.associate { hunk ->
                                    hunk to review.optString(hunk.toString(), hunks[hunk].replacement)
                                }
                            val full = AssistantDiff.apply(original, hunks, decisionsMap)
                            arguments.put("fullContentRef", store.putText(full))
                            function.put("arguments", arguments.toString())
                        }
                    }
                }
                // Explicit edited text replaces the content even for a rejection, because this
                // branch does not check approved.
                if (edited != null) {
                    val function = call.getJSONObject("function")
                    val arguments = JSONObject(function.getString("arguments"))
                    arguments.put("fullContentRef", store.putText(edited))
                    function.put("arguments", arguments.toString())
                }
            }
            result.put("decisions", decisions)
            // For example, with calls a and b and only a decided, complete is false and the
            // operation stays waiting with the updated result.
            val complete = (0 until calls.length()).all { decisions.has(calls.getJSONObject(it).getString("id")) }
            dao.operation(
                operation.copy(
                    state = if (complete) "pending" else "waiting",
                    resultRef = store.putText(result.toString()),
                ),
            )
            // reportTurn receives the operation as it was before this update.
            if (complete && operation.kind == "turn") reportTurn(operation, true, null)
        }

    /**
     * Approves or rejects every call at once, optionally after accepting one hunk with edited
     * text. Unlike approve, it returns quietly when the operation is missing or no longer waiting.
     */
    fun approveAllWithReview(
        operationId: String,
        approved: Boolean,
        editCall: String? = null,
        editIndex: Int? = null,
        edited: String? = null,
    ) = store.db.durable {
        val operation = dao.operation(operationId) ?: return@durable
        if (operation.state != "waiting") return@durable
        if (approved && editCall != null && editIndex != null && edited != null) {
            reviewHunk(operationId, editCall, editIndex, true, edited)
        }
        // The operation is re-read because reviewHunk may already have completed it by approving
        // its last call, and approve would then throw on the non-waiting state.
        val current = dao.operation(operationId)
        if (current?.state == "waiting") {
            approve(operationId, null, approved, null)
        }
    }

    /**
     * Stores a decision for one hunk of a propose_edit call under the hunk's index. An accepted
     * hunk stores the edited or proposed replacement, and a rejected hunk stores the old text.
     */
    fun reviewHunk(operationId: String, callId: String, index: Int, accept: Boolean, edited: String? = null) =
        store.db.durable {
            val operation = requireNotNull(dao.operation(operationId))
            require(operation.state == "waiting")
            val reference = requireNotNull(operation.resultRef)
            val result = JSONObject(store.text(reference))
            val calls = result.getJSONArray("calls")
            // first throws NoSuchElementException when no call has this id.
            val call = (0 until calls.length()).map { calls.getJSONObject(it) }.first { it.getString("id") == callId }
            val function = call.getJSONObject("function")
            val arguments = JSONObject(function.getString("arguments"))
            val original = arguments.getString("originalText")
            val proposed = arguments.optString("proposedText", arguments.getString("content"))
            val hunks = AssistantDiff.hunks(original, proposed)
            require(index in hunks.indices)
            val review = arguments.optJSONObject("review") ?: JSONObject()
            review.put(index.toString(), if (accept) edited ?: hunks[index].replacement else hunks[index].old)
            // Writing proposedText back makes later reviews and approve read it directly instead
            // of falling back to content.
            arguments.put("proposedText", proposed).put("review", review)
            function.put("arguments", arguments.toString())
            // The review is saved before the completion check, so partial progress persists while
            // the operation stays waiting.
            dao.operation(operation.copy(resultRef = store.putText(result.toString())))
            // Once every hunk has been reviewed, the reviewed text is approved for this call.
            if (hunks.indices.all { review.has(it.toString()) }) {
                approve(
                    operationId,
                    callId,
                    true,
                    AssistantDiff.apply(
                        original,
                        hunks,
                        hunks.indices.associate { hunk -> hunk to review.getString(hunk.toString()) },
                    ),
                )
            }
        }

    /**
     * Trashes every merged thread built from exactly this set of ids, in any order, and then the
     * source threads themselves. An empty list fails with nothing_to_undo.
     */
    fun undo(ids: List<String>) =
        store.db.durable {
            require(ids.isNotEmpty()) { "nothing_to_undo" }
            val merged =
                dao.threads().filter { thread ->
                    val sources = JSONObject(thread.settings).optJSONArray("mergedFrom") ?: JSONArray()
                    (0 until sources.length()).map(sources::getString).toSet() == ids.toSet()
                }
            for (thread in merged) trash(thread.id)
            for (id in ids) trash(id, false)
        }

    /**
     * Joins non-deleted messages in conversation order, each as a "### role" heading followed by
     * its text, with blank lines between them. Assistant text is passed through
     * AssistantContext.visible first.
     */
    fun export(threadId: String): String =
        AssistantContext.ordered(dao.messages(threadId))
            .filterNot { it.deleted }
            .joinToString("\n\n") { message ->
                val text = store.text(message.textRef)
                "### ${message.role}\n\n${if (message.role == "assistant") AssistantContext.visible(text) else text}"
            }

    /**
     * Saves the exported chat as a note at most once per content state. It returns the existing
     * note with false when the current export was already saved to a note that still exists and is
     * not archived.
     */
    fun saveAsNote(threadId: String): SavedChat {
        val thread = requireNotNull(dao.thread(threadId))
        val title = thread.title.takeUnless { AssistantContext.isUntitled(it) }.orEmpty()
        val text = export(threadId)
        // state is the lowercase hex SHA-256 of the export, 64 characters long; a byte of -1
        // formats as ff.
        val state =
            MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }
        val key = "savedNote:$threadId"
        val marker =
            dao.preference(key)?.value?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.takeIf { it.optString("state") == state }
        val existing = marker?.let { notes.dao.note(it.optString("noteId")) }
        if (existing != null && !existing.archived) return SavedChat(existing.id, false)
        // nameUUIDFromBytes gives the same name-based UUID for the same thread, content state and
        // title, so repeated saves of unchanged content map to one request id.
        val deterministicId =
            UUID.nameUUIDFromBytes("assistant-chat:$threadId:$state:$title".toByteArray()).toString()
        // The content-derived id is used only when no earlier note was recorded and the key is live.
        val requestId =
            deterministicId.takeIf { marker == null && notes.captureKeyLive(it) }
        val saved = notes.createNote(title, text, requestId = requestId ?: id())
        // The marker is rewritten after every creation, so a later save with different content no
        // longer matches the old note.
        dao.preference(
            AssistantPreference(
                key,
                JSONObject().put("noteId", saved.id).put("state", state).toString(),
            ),
        )
        return SavedChat(saved.id, true)
    }

    /**
     * Reports whether any turn, transform, compact or title work is queued or in flight. Status
     * operations and other kinds are ignored.
     */
    fun working(): Boolean =
        dao.operations().any {
            it.state in listOf("pending", "sending") &&
                it.kind in listOf("turn", "transform", "compact", "title")
        }

    /**
     * True while any status operation is in the retry state.
     */
    fun statusRetrying(): Boolean =
        dao.operations().any { it.kind == "status" && it.state == "retry" }
}
