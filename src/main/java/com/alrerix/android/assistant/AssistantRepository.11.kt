/*
 * Runs one assistant turn for a stored operation and can resume it after a pause or a crash. It
 * reads the thread and the operation's JSON payload, then picks a usable model from the remote
 * catalog and saves that model on the thread. It builds or reloads a durable conversation state
 * called resume, which holds messages, results, pending calls and decisions, and may compact the
 * history first. Each round runs the pending tool calls and saves each result, sends the
 * conversation to the remote agent, and saves the reply and the next state in one transaction. The
 * turn ends when the model asks for no calls, the operation is stopped, a call waits for review,
 * or app actions close it.
 */
package com.alrerix.android.assistant

import android.util.Log
import com.alrerix.android.local.LocalNotesStore
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The active predicate is checked before the first request, on every round and in error paths;
 * when it is false, check throws IllegalStateException and the turn aborts.
 */
class AssistantRepository(
    private val store: AssistantStore,
    private val notes: LocalNotesStore,
    private val remote: AssistantRemote,
    private val world: AssistantWorld,
    private val active: () -> Boolean,
    private val dao: AssistantDao,
) {

    private fun turn(op: AssistantOperation) {
        // A missing thread, payload message or reloaded thread makes requireNotNull throw, so the
        // turn fails before anything is written.
        var thread = requireNotNull(dao.thread(op.threadId))
        val payload = JSONObject(store.text(op.payloadRef))
        val asked = AssistantContext.engine(payload.getString("engine"))
        // The engine and permission in the payload override the stored thread values for this turn
        // only.
        thread = thread.copy(engine = asked, permission = payload.getString("permission"))
        // An archived thread is stopped before any remote call is made.
        if (thread.archived) { stop(thread.id); return }
        check(active())
        // One catalog read per turn: capacity and usability both come from it.
        val models = remote.api("/v1/assistant/models")
        val model = AssistantContext.usable(thread.engine, models)
        val contextWindow = AssistantContext.window(models, model)
        // The chosen model and a new updatedAt are written in a durable transaction before any
        // round runs.
        store.db.durable { thread = thread.copy(engine = model, updatedAt = now())
            dao.put(thread) }
        // After the write the thread is read again, and the turn's model and payload permission
        // are applied on top of whatever the stored row holds.
        thread = requireNotNull(dao.thread(thread.id)).copy(engine = model, permission = payload.getString("permission"))
        // The sequence of the triggering message is the point from which history is rebuilt.
        val since = requireNotNull(dao.message(payload.getString("messageId"))).sequence
        val approvedByRef = op.resultRef == null
        // Replayed entries from the payload's resume value are used only when no stored state ref
        // exists.
        val replayed = if (approvedByRef) replayOf(payload.optString("resume")) else emptyMap()
        // The system text is built once, so every round and the fingerprint use the same text.
        val wire = AssistantContext.SYSTEM + "\n\n" + world.status()
        // Durable conversation state: the messages and tool results of every round of this request.
        var resume = op.resultRef?.let { JSONObject(store.text(it)) }
            ?: JSONObject()
                .put("messages", AssistantContext.history(store, thread, since, replayed))
                .put("results", JSONArray())
        // The model's context window, or 32k tokens when the catalog gives none.
        val remoteBudget = contextWindow ?: 32_000L
        // Compact before the first round once the request reaches 70% of the window.
        if (AssistantContext.estimate(wire, resume.getJSONArray("messages"), TOOLS) >= remoteBudget * 0.7 &&
            op.step == 0 && !resume.has("calls")) {
            // For example, with no catalog window the budget is 32,000 and compaction starts at an
            // estimate of 22,400. It runs only on step 0 with no pending calls, so stored calls
            // never lose the history they answer.
            try {
                compact(thread, op.id, remoteBudget, since)
            } catch (bestEffort: Exception) {
                // A full, valid request must not fail because compaction failed.
                Log.e("AlrerixAssistant", "Compaction deferred, the turn keeps the full history", bestEffort)
            }
            // History is rebuilt from the reloaded thread so a compaction takes effect; if
            // compaction failed, this gives the full history again.
            resume.put("messages", AssistantContext.history(store, requireNotNull(dao.thread(thread.id)), since, replayed))
        }
        var current = op
        // At most 64 rounds run in one turn.
        while (current.step < 64) {
            check(active())
            // A stopped operation ends the turn quietly, without saving more state.
            if (dao.operation(op.id)?.state == "stopped") return

            // Pending calls run and persist before the next model request.
            if (resume.has("calls")) {
                val calls = resume.getJSONArray("calls")
                val decisions = resume.optJSONObject("decisions") ?: JSONObject()
                for (index in 0 until calls.length()) {
                    val call = calls.getJSONObject(index)
                    val callId = call.getString("id")
                    val done = resume.getJSONArray("results")
                    // Calls that already have a result are skipped, so a turn resumed after a
                    // review pause or a crash never runs a call twice.
                    val handled = (0 until done.length()).any {
                        done.getJSONObject(it).optString("callId") == callId
                    }
                    if (handled) continue
                    val function = call.getJSONObject("function")
                    var result: JSONObject
                    // Args start as just the tool name, so a call that fails parsing is still
                    // recorded under that name.
                    var args = JSONObject().put("action", function.optString("name"))
                    if (function.optString("name") == "offer_app_actions") {
                        // App action offers skip the argument, permission and review checks.
                        result = AssistantAppActions.offer(function.optString("arguments"))
                    } else {
                        // Only local_action runs here; any other tool name is an error.
                        try {
                            // A missing name throws here and becomes an error result in the catch
                            // below.
                            when (function.getString("name")) {
                                "local_action" -> when (val checked = AssistantToolArguments.check(
                                    function.optString("arguments")
                                )) {
                                    is AssistantToolArguments.Checked.Ok ->
                                        args = checked.args.put("_threadId", thread.id)
                                    is AssistantToolArguments.Checked.Invalid -> throw InvalidToolCall(checked.result)
                                }
                                else -> throw IllegalArgumentException("unknown_tool")
                            }
                            // The note's current bytes are the review's before and the base.
                            if (args.optString("action") == "propose_edit" && !args.has("originalText")) {
                                // When the note does not exist, no original text is added and the
                                // call goes on without it.
                                notes.dao.note(args.optString("noteId"))?.bodyRef?.let { ref ->
                                    val original = notes.body(ref)
                                    args.put("originalText", original)
                                    if (args.has("from") && args.has("to")) {
                                        val start = args.getInt("from"); val end = args.getInt("to")
                                        require(start in 0..original.length && start <= end && end <= original.length)
                                        // For example, original "hello" with from 1, to 3 and
                                        // content "EY" gives "h" + "EY" + "lo" = "hEYlo"; a range
                                        // outside the text fails the require and becomes an error
                                        // result.
                                        val proposed = original.take(start) +
                                            args.getString("content") + original.drop(end)
                                        args.put("proposedText", proposed)
                                            .put("fullContentRef", store.putText(proposed))
                                    }
                                }
                                // The enriched args are written back into the stored call, so a
                                // paused call keeps the same base text when it resumes.
                                function.put("arguments", args.toString())
                            }
                            if (args.optString("action") == "set_title" && !args.has("originalTitle")) {
                                notes.dao.note(args.optString("noteId"))?.let { original ->
                                    args.put("originalTitle", original.title)
                                }
                                function.put("arguments", args.toString())
                            }
                            val edit = args.getString("action") in WRITES
                            // A busy meeting's result takes precedence over the permission checks.
                            val frozen = meetingBusy(args)
                            // Review applies only to a write when no meeting is busy and
                            // permission is not read; under approval every write is reviewed,
                            // otherwise only the actions in ALWAYS_REVIEWED.
                            val reviewed = frozen == null && edit &&
                                thread.permission != "read" && (thread.permission == "approval" ||
                                    args.getString("action") in ALWAYS_REVIEWED)
                            // A reviewed call without a decision pauses the turn until one is made.
                            if (reviewed && !decisions.has(callId)) {
                                // The state, with its calls and enriched args, is saved and the
                                // turn returns; a later run with decisions in the stored state
                                // continues from this call.
                                store.db.durable { awaitDecision(current, resume) }
                                return
                            }
                            // Busy, read-only and rejected calls get a status result instead of running.
                            result = when {
                                frozen != null -> frozen
                                edit && thread.permission == "read" -> JSONObject().put("status", "read_only")
                                // A reviewed call counts as approved only when its decision is
                                // true; any other value rejects it.
                                reviewed && !decisions.optBoolean(callId) -> JSONObject().put("status", "rejected")
                                else -> tool(args, UUID.nameUUIDFromBytes("${op.id}:$callId".toByteArray()).toString())
                            }
                        } catch (error: Exception) {
                            // When the turn is inactive or stopped, the error is rethrown instead
                            // of being recorded as a tool result.
                            if (!active()) throw error
                            if (dao.operation(op.id)?.state == "stopped") throw error
                            // An InvalidToolCall carries its own result; other failures get a
                            // status error with a code and a retry hint.
                            result = if (error is InvalidToolCall) error.result
                            else JSONObject().put("status", "error")
                                .put("code", error.message ?: error.javaClass.simpleName)
                                .put("hint", "Send one JSON object with an action from the local_action schema, or read the note again before retrying.")
                        }
                    }
                    // The stored record drops the internal fields, such as original text, proposed
                    // text and thread id, from the args.
                    val record = JSONObject().put("callId", callId)
                        .put("action", args.optString("action"))
                        .put("args", JSONObject(args.toString()).also { public ->
                            listOf("originalText", "originalTitle", "proposedText", "review", "fullContentRef", "_threadId")
                                .forEach { public.remove(it) }
                        })
                        .put("result", result)
                    // The result and the tool message are added to the state before it is saved,
                    // so a resumed turn sees both.
                    done.put(record)
                    resume.getJSONArray("messages").put(
                        JSONObject().put("role", "tool").put("tool_call_id", callId)
                            .put("content", contextToolResult(result).toString())
                    )
                    // Each call's result is saved before the next call runs.
                    store.db.durable { audit(current, resume, payload, done) }
                }
                // When the executed app actions close the turn, it finishes without another model round.
                val closes = AssistantAppActions.closes(calls, resume.getJSONArray("results"))
                // Calls and decisions are cleared and the step goes up once per batch, so the next
                // round starts fresh.
                resume.remove("calls")
                resume.remove("decisions")
                current = current.copy(step = current.step + 1)
                if (closes) {
                    store.db.durable { finish(thread, current, resume) }
                    return
                }
            }
            // Steering runs only after the first round, when tool results are present.
            if (current.step > 0) steer(thread.id, op.id, resume.getJSONArray("messages"))
            // The state and the thread fingerprint are saved before the request, so a failed
            // request can be retried from here.
            store.db.durable { writeResume(current, resume) }
            store.db.durable { thread = fingerprint(thread, wire, resume) }
            // The reply id is derived from the operation and the round, so a retried round reuses it.
            val stepScope = "${op.id}:round:${current.step}"

            val text = StringBuilder(); val reason = StringBuilder()
            var phase = ""; var phaseStart = 0L
            // The reply message id is fixed by the operation and the round, so partial and final
            // writes of a round update the same message.
            val messageId = UUID.nameUUIDFromBytes("$stepScope:reply".toByteArray()).toString()
            // Saves the streamed text so far as the running message; cancelled marks a round that
            // ended in an error.
            fun persistPartial(cancelled: Boolean) {
                store.db.durable {
                    runningUpdate(message = text.toString(), op = op, reason = reason, phase = phase,
                        phaseStartedAt = phaseStart, liveId = messageId, thread = thread, cancelled = cancelled)?.let {
                        dao.put(it); emit(it.threadId, it.id)
                    }
                }
            }
            val response = try {
                // Each round sends the full system prompt, messages and tool catalog.
                val body = JSONObject().put("operation_id", op.id).put("step_id", "round:${current.step}")
                    .put("request_id", op.id).put("system", wire)
                    .put("messages", withImages(wireMessages(resume.getJSONArray("messages")), payload.getString("messageId")))
                    .put("tools", TOOLS).put("stream", true).put("engine", thread.engine)
                // Streamed events update the text and reason builders, and a phase change records
                // the new phase with the current time.
                remote.agent(body) { eventTurn(op, text, reason, phase, phaseStart, messageId, thread, it) { changed ->
                    phase = changed; phaseStart = now() } }
            } catch (error: Exception) {
                // Partial text is saved only while the turn is active; the error is always
                // rethrown.
                if (active()) persistPartial(true)
                throw error
            }
            val message = response.getJSONObject("message")
            // org.json reads a JSON null content as the text "null", which is treated as an empty
            // reply.
            var reply = message.optString("content").let { if (it == "null") "" else it }
            val requested = message.optJSONArray("tool_calls")
            // A final answer that was not cut off by length and came after no changed writes gets
            // the world's no-changes line.
            if ((requested?.length() ?: 0) == 0 && response.optString("finish_reason") != "length" &&
                AssistantContext.changedNothing(resume.getJSONArray("results"), WRITES)) {
                reply = AssistantContext.withNoChangesLine(reply, world.noChanges())
            }
            // The reply and the next state are saved in one transaction.
            store.db.durable {
                runningUpdate(message = reply, op = op, reason = reason, liveId = messageId,
                    thread = thread, response = response)?.let {
                    dao.put(it); emit(it.threadId, it.id)
                    current = current.copy(messageId = it.id)
                }
                // The state is saved together with the reply message; whether it now holds calls
                // decides if the loop goes on.
                writeResume(current, resume, message)
            }
            if (!resume.has("calls")) return
            if (dao.operation(op.id)?.state == "stopped") return
        }
        // Running 64 rounds without finishing throws, and the state saved so far remains.
        throw IllegalStateException("turn_step_limit_preserved")
    }

    companion object {
        /**
         * These actions are reviewed under every permission except read, not only under approval.
         */
        private val ALWAYS_REVIEWED = setOf("propose_edit", "set_title")
    }
}
