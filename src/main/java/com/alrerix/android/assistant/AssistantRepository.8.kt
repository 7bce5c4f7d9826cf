/*
 * Runs assistant operations stored through the DAO: recovering sends that were cut off, folding
 * queued steer turns into an active request, and turning a passage-edit instruction into a
 * proposal that waits for a decision. State moves pending, sending, waiting, done, with uncertain,
 * error and stopped as exits, and each write runs inside store.db.durable. transform handles one
 * operation twice: first it asks the remote for the edit, then, once the saved result carries
 * decisions, it applies or rejects it.
 */
package com.alrerix.android.assistant

import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class AssistantRepository private constructor(
    private val dao: AssistantDao,
    private val store: AssistantStore,
    private val remote: AssistantRemote,
) {
    /**
     * Any operation still "sending" was cut off mid-call, so it is marked uncertain instead of
     * being retried, and its incomplete messages are queued for appending.
     */
    fun recoverInterrupted() {
        store.db.durable {
            dao.operations().filter { it.state == "sending" }.forEach { operation ->
                dao.operation(operation.copy(state = "uncertain", error = "interrupted"))
                preservePartial(operation.id)
            }
        }
    }

    /**
     * Other pending turns on the thread with steer set have their user text merged into one extra
     * user message. All of them, including turns that had no text, are then marked done with a
     * result pointing at operationId. If no text is found, nothing changes.
     */
    private fun steer(threadId: String, operationId: String, messages: JSONArray) {
        val pending = dao.operations().filter { it.threadId == threadId && it.kind == "turn" && it.id != operationId && it.state == "pending" && JSONObject(store.text(it.payloadRef)).optBoolean("steer") }
        val adds = pending.mapNotNull { operation -> dao.messages(threadId).firstOrNull { it.operationId == operation.id && it.role == "user" }?.textRef?.let(store::text) }
        if (adds.isEmpty()) return
        messages.put(JSONObject().put("role", "user").put("content", (listOf("The user added this while you were working. Take it into account from now on. Do not redo finished steps unless it asks for that.") + adds).joinToString("\n\n")))
        store.db.durable { pending.forEach { dao.operation(it.copy(state = "done", resultRef = store.putText(JSONObject().put("steeredInto", operationId).toString()))) } }
    }

    /**
     * Scans every thread's messages and enqueues one "append" per incomplete message the operation
     * produced.
     */
    private fun preservePartial(operationId: String) {
        dao.threads().forEach { thread -> dao.messages(thread.id).filter { it.operationId == operationId && JSONObject(it.metadata).optBoolean("incomplete") }.forEach { message -> enqueue(thread.id, "append", JSONObject().put("messageId", message.id)) } }
    }

    private fun transform(operation: AssistantOperation) {
        val payload = JSONObject(store.text(operation.payloadRef))
        val saved = operation.resultRef?.let { JSONObject(store.text(it)) }
        // Only the first call is handled, and a call id missing from decisions counts as rejected.
        if (saved != null && saved.has("decisions")) {
            val call = saved.getJSONArray("calls").getJSONObject(0)
            val arguments = JSONObject(call.getJSONObject("function").getString("arguments"))
            val approved = saved.getJSONObject("decisions").optBoolean(call.getString("id"))
            val result = try {
                // The key comes from nameUUIDFromBytes of the operation id, so every retry passes
                // tool the same id.
                if (approved) tool(arguments.put("_threadId", operation.threadId), UUID.nameUUIDFromBytes("${operation.id}:apply".toByteArray()).toString()) else JSONObject().put("status", "rejected")
            } catch (error: IllegalStateException) {
                // Only "note_changed_review_again" becomes a stored error; any other
                // IllegalStateException propagates.
                if (error.message != "note_changed_review_again") throw error
                store.db.durable { dao.operation(operation.copy(state = "error", error = error.message)) }; return
            }
            store.db.durable {
                val record = JSONObject().put("callId", call.getString("id")).put("action", "propose_edit").put("args", JSONObject().put("noteId", arguments.optString("noteId")).put("label", arguments.optString("label"))).put("result", result)
                // The record goes both into the user message's metadata and into the saved result,
                // and in each place it replaces any earlier results array.
                dao.messages(operation.threadId).firstOrNull { it.operationId == operation.id && it.role == "user" }?.let { message -> dao.message(message.copy(metadata = JSONObject(message.metadata).put("results", JSONArray().put(record)).toString())) }
                dao.operation(operation.copy(state = "done", resultRef = store.putText(saved.put("results", JSONArray().put(record)).toString()), error = null))
            }
            return
        }
        // Marked before the network call so recoverInterrupted can find it after a crash.
        store.db.durable { dao.operation(operation.copy(state = "sending")) }
        val original = store.text(payload.getString("originalRef"))
        val from = payload.getInt("from")
        val to = payload.getInt("to")
        // substring throws if from or to is out of range or if from is greater than to.
        val selection = original.substring(from, to)
        // Context is up to 1,500 characters on each side, clamped to the text. For example, from =
        // 200 gives before = the characters from 0 up to 200.
        val response = remote.api("/v1/assistant/chat", JSONObject().put("request_id", operation.id).put("engine", "normal").put("max_tokens", 4096).put("system", "You edit one selected passage of a note in Alrerix. Follow the instruction on the passage only. Keep its Markdown, links and the note's language unless the instruction asks to translate. Preserve exact numbers, names and facts. Return only the new passage, without quotes or explanations.").put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", JSONObject().put("instruction", payload.getString("instruction")).put("passage", selection).put("before", original.substring(max(0, from - 1_500), from)).put("after", original.substring(to, min(original.length, to + 1_500))).toString()))))
        // error() throws IllegalStateException, so a truncated or empty answer ends the call
        // without saving a proposal.
        if (response.optString("finish_reason") == "length") error("answer_incomplete")
        val answer = AssistantContext.visible(response.optString("text")).trim()
        if (answer.isEmpty()) error("empty_answer")
        // Keep the selection's surrounding whitespace; a blank selection contributes it only once.
        val start = selection.takeWhile(Char::isWhitespace)
        // For example, the selection "  foo \n" gives start "  " and end " \n", so the answer
        // "bar" becomes "  bar \n". For the selection "   ", start takes all of it and end is left
        // empty.
        val end = if (selection.isBlank()) "" else selection.takeLastWhile(Char::isWhitespace)
        val proposed = original.take(from) + start + answer + end + original.drop(to)
        val action = JSONObject().put("action", "propose_edit").put("noteId", payload.getString("noteId")).put("label", payload.optString("label")).put("originalText", original).put("proposedText", proposed).put("content", proposed).put("fullContentRef", store.putText(proposed))
        val proposal = JSONObject().put("results", JSONArray()).put("calls", JSONArray().put(JSONObject().put("id", "transform").put("type", "function").put("function", JSONObject().put("name", "local_action").put("arguments", action.toString()))))
        // The state is reread so that a stop recorded during the remote call is not overwritten
        // with waiting.
        store.db.durable { if (dao.operation(operation.id)?.state != "stopped") dao.operation(operation.copy(state = "waiting", resultRef = store.putText(proposal.toString()))) }
    }
}
