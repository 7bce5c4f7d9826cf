/*
 * Drains a persisted queue of assistant operations, one caller at a time, in passes bounded at 64.
 * Each pass walks the operations oldest first, re-reads each row and acts only on pending ones,
 * dispatching by kind. Network calls run outside `durable` blocks, and state writes run inside
 * them. A thrown exception turns the row into uncertain, retry or error unless it was stopped
 * meanwhile. Draining ends when the account is inactive, when a pass changes nothing in the
 * snapshot, or after 64 passes.
 */
package com.alrerix.android.assistant

import android.util.Log
import org.json.JSONObject

/**
 * The `activeAccount` predicate is checked before any work and again before every candidate, so
 * switching accounts mid-drain stops processing at the next candidate.
 */
class AssistantRepository internal constructor(
        private val dao: AssistantDao,
        private val store: AssistantStore,
        private val activeAccount: () -> Boolean,
        private val remote: AssistantRemote,
) {
    // Runs pending operations pass by pass (at most 64) until a pass leaves the queue unchanged.
    fun drain() {
        // Locking on the repository means a second caller blocks until the running drain finishes
        // rather than processing the same rows twice.
        synchronized(this) {
            if (!activeAccount()) return
            // `collapsePrompts` and `reviveStatus` each run in their own `durable` block, once per
            // drain and before the first snapshot is taken.
            store.db.durable { collapsePrompts() }
            store.db.durable { reviveStatus() }
            repeat(64) {
                // The snapshot covers only id, state and resultRef. A pass that changes only other
                // fields, such as `failure`, counts as no progress.
                val before = dao.operations().joinToString { "${it.id}:${it.state}:${it.resultRef}" }
                // The list is fixed at the start of the pass. An operation enqueued during it,
                // such as the config from a catalog, is picked up in the next pass; that change is
                // why the loop runs again.
                dao.operations().sortedBy { it.createdAt }.forEach { candidate ->
                    if (!activeAccount()) return
                    // The row is re-read because an earlier candidate in this pass may already
                    // have changed or stopped it.
                    if (dao.operation(candidate.id)?.state != "pending") return@forEach
                    // A turn waits while another turn of the same thread is still in flight.
                    if (candidate.kind == "turn" && dao.operations().any {
                        it.threadId == candidate.threadId &&
                            it.kind == "turn" &&
                            it.id != candidate.id &&
                            it.state in listOf("sending", "waiting", "uncertain")
                    }) return@forEach
                    try {
                        when (candidate.kind) {
                            "turn" -> turn(candidate)
                            "compact" -> {
                                store.db.durable { dao.operation(candidate.copy(state = "sending")) }
                                compact(requireNotNull(dao.thread(candidate.threadId)), candidate.id, force = true)
                                // The done write is skipped if the operation was stopped while
                                // `compact` ran, so a stop is never overwritten.
                                store.db.durable { if (dao.operation(candidate.id)?.state != "stopped") dao.operation(candidate.copy(state = "done")) }
                            }
                            "catalog" -> {
                                // Both fetches finish before the transaction opens, so a network
                                // failure leaves the thread untouched.
                                val models = remote.api("/v1/assistant/models")
                                val usage = remote.api("/v1/usage")
                                store.db.durable {
                                    val current = requireNotNull(dao.thread(candidate.threadId))
                                    val selectedEngine = AssistantContext.usable(current.engine, models)
                                    val settings = AssistantContext.moved(JSONObject(current.settings), AssistantContext.engine(current.engine), selectedEngine, models)
                                            .put("catalog", models)
                                            .put("window", AssistantContext.window(models, selectedEngine) ?: JSONObject.NULL)
                                            .put("usage", usage)
                                            .put("catalogAt", System.currentTimeMillis())
                                    dao.thread(current.copy(engine = selectedEngine, settings = settings.toString()))
                                    // If the usable engine differs from the thread's current one,
                                    // the thread's settings are moved to it and a config operation
                                    // is queued with the new engine.
                                    if (selectedEngine != AssistantContext.engine(current.engine)) enqueue(current.id, "config", JSONObject().put("engine", selectedEngine))
                                    dao.operation(candidate.copy(state = "done", resultRef = store.putText(JSONObject().put("catalog", models).put("usage", usage).toString())))
                                }
                            }
                            "title" -> {
                                val request = JSONObject(store.text(candidate.payloadRef))
                                val base = request.optString("baseTitle")
                                val currentTitle = dao.thread(candidate.threadId)?.title
                                // If the thread was renamed or is missing (null never equals the
                                // base), the title is kept, and the operation completes without a
                                // remote call.
                                if (base != currentTitle) {
                                    store.db.durable {
                                        dao.operation(candidate.copy(state = "done", resultRef = store.putText("""{"status":"title_changed_preserved"}""")))
                                    }
                                    return@forEach
                                }
                                store.db.durable { dao.operation(candidate.copy(state = "sending")) }
                                val requestBody = JSONObject().put("request_id", candidate.id)
                                val targetThread = requireNotNull(dao.thread(candidate.threadId))
                                val response =
                                        remote.api(
                                                "/v1/assistant/chat",
                                                requestBody
                                                        .put("engine", AssistantContext.engine(targetThread.engine))
                                                        .put("system", "Return only a short faithful title in the conversation's language, no quotes or explanation.")
                                                        .put("messages", JSONObject(store.text(candidate.payloadRef)).getJSONArray("messages"))
                                        )
                                // For example, a 150-character reply is trimmed and cut to 120
                                // characters. A blank reply or one ending with finish_reason
                                // "length" throws and becomes uncertain.
                                val generated = AssistantContext.visible(response.getString("text")).trim().take(120)
                                check(generated.isNotBlank())
                                check(response.optString("finish_reason") != "length")
                                store.db.durable {
                                    if (dao.operation(candidate.id)?.state == "stopped") return@durable
                                    // The title is checked again because the user may have renamed
                                    // the thread while the request was in flight.
                                    if (dao.thread(candidate.threadId)?.title == request.optString("baseTitle")) rename(candidate.threadId, generated)
                                    dao.operation(candidate.copy(state = "done", resultRef = store.putText(response.toString())))
                                }
                            }
                            "transform" -> transform(candidate)
                            else -> sync(candidate)
                        }
                    } catch (error: Exception) {
                        // A row deleted meanwhile is dropped without recording a failure.
                        val failedOperation = dao.operation(candidate.id) ?: return@forEach
                        // `preservePartial` runs even for stopped operations, before the stopped
                        // check.
                        store.db.durable { preservePartial(candidate.id) }
                        if (failedOperation.state == "stopped") return@forEach
                        if (candidate.kind == "status") Log.w("AlrerixAssistant", "Chat status will retry", error)
                        store.db.durable {
                            dao.operation(
                                    failedOperation.copy(
                                            state = if (candidate.kind in listOf("turn", "transform", "title", "compact")) {
                                                "uncertain"
                                            } else if (candidate.kind == "status") {
                                                "retry"
                                            } else {
                                                "error"
                                            },
                                            failure = AssistantFailures.failure(error)
                                    )
                            )
                            // The turn report is written in the same transaction as the failure
                            // state.
                            if (candidate.kind == "turn") reportTurn(failedOperation, false, "error")
                        }
                    }
                }
                // An unchanged snapshot means no further pass can make progress, so the whole
                // synchronized block exits.
                if (before == dao.operations().joinToString { "${it.id}:${it.state}:${it.resultRef}" }) return@synchronized
            }
        }
    }

}
