/*
 * Keeps a local assistant database in step with a remote chat service. refreshHistory walks the
 * server's thread lists, upserts each thread, optionally pulls its messages through pullChat, and
 * then stores the custom prompts. pullChat pages through one chat's messages, inserts the ones not
 * yet stored and refreshes the thread shadow and summary. Any thread with a pending non-"turn"
 * operation keeps its local state. The private sync helpers mark an operation done and store its
 * result text through store.putText.
 */
package com.alrerix.android.assistant

import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.LocalNotesStore
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The active callback gates every network pass; when it returns false, check() throws
 * IllegalStateException before or during a sync.
 */
class AssistantRepository(
    private val store: AssistantStore,
    private val notes: LocalNotesStore,
    private val remote: AssistantRemote,
    private val active: () -> Boolean = { true },
) {
    private val dao = store.db.assistantDao()

    private fun syncPrompts(
        operation: AssistantOperation,
        prompts: JSONArray,
        result: JSONArray,
    ) {
        // Throws IllegalArgumentException if no "prompts" preference row exists yet, so
        // refreshHistory must have stored one earlier.
        val preference = requireNotNull(dao.preference("prompts"))
        dao.preference(preference.copy(syncedValue = prompts.toString()))
        dao.operation(operation.copy(state = "done", resultHash = store.putText(result.toString())))
    }

    private fun syncSame(
        operation: AssistantOperation,
        value: Any?,
    ): String {
        // A null value becomes the JSON literal text "null" instead of a Kotlin null.
        val remote = value?.toString() ?: JSONObject.NULL.toString()
        return if (operation.kind == "rename") AssistantContext.chatTitle(remote) else remote
    }

    private fun syncCreated(
        thread: AssistantThread,
        payload: JSONObject,
        operation: AssistantOperation,
    ) {
        // The thread is re-read rather than reusing the passed copy, so fields changed since that
        // copy was taken are kept.
        val persisted = requireNotNull(dao.thread(thread.id))
        // getString and getLong throw JSONException when the payload lacks "id" or "revision", and
        // that happens before anything is written.
        dao.thread(persisted.copy(remoteId = payload.getString("id"), revision = payload.getLong("revision")))
        saveShadow(thread.id, payload)
        dao.operation(operation.copy(state = "done", resultHash = store.putText(payload.toString())))
    }

    private fun syncPurged(
        thread: AssistantThread,
        operation: AssistantOperation,
    ) {
        val persisted = requireNotNull(dao.thread(thread.id))
        // Only the "purged" key is added; every other settings key is preserved.
        dao.thread(persisted.copy(settings = JSONObject(persisted.settings).put("purged", true).toString()))
        dao.operation(
            operation.copy(
                state = "done",
                resultHash = store.putText("""{"purged":true}"""),
            ),
        )
    }

    private fun syncUpdated(
        thread: AssistantThread,
        payload: JSONObject,
        operation: AssistantOperation,
    ) {
        // The shadow is written before the revision bump, so a failure reading "revision" still
        // leaves the new shadow saved.
        saveShadow(thread.id, payload)
        val persisted = requireNotNull(dao.thread(thread.id))
        dao.thread(persisted.copy(revision = payload.getLong("revision")))
        dao.operation(operation.copy(state = "done", resultHash = store.putText(payload.toString())))
    }

    private fun saveShadow(
        localId: String,
        json: JSONObject,
    ) {
        val shadow = JSONObject()
        // Only these five keys are kept; a missing key is stored explicitly as JSON null so the
        // shadow always has all five.
        listOf("title", "engine", "memory", "scopeEntityIds", "trashedAt").forEach { key ->
            shadow.put(key, json.opt(key) ?: JSONObject.NULL)
        }
        // One shadow per local thread id, replaced on each call.
        dao.preference(AssistantPreference("thread-shadow:$localId", shadow.toString()))
    }

    fun openChat(threadId: String) {
        try {
            pullChat(threadId)
        } catch (error: IOException) {
            // A previously saved transcript remains readable offline; do not claim
            // that a failed network backfill refreshed the chat.
            if (dao.messages(threadId).isEmpty()) throw error
            TechLog.w("assistant", "chat messages not refreshed offline", error)
        }
    }

    fun pullChat(
        threadId: String,
        remoteId: String? = dao.thread(threadId)?.remoteId,
    ) {
        // A thread with no remote id has never been uploaded, so there is nothing to pull.
        if (remoteId == null) return
        check(active())
        val messagePages = mutableListOf<JSONObject>()
        var cursor: String? = null
        // Every page of 100 is fetched before any write, so a network error leaves the database
        // untouched.
        do {
            val page =
                remote.query(
                    "assistantChats:listMessages",
                    JSONObject()
                        .put("chatId", remoteId)
                        .put("cursor", cursor ?: JSONObject.NULL)
                        .put("limit", 100),
                )
            val items = page.getJSONArray("items")
            for (index in 0 until items.length()) messagePages.add(items.getJSONObject(index))
            // Paging stops when the cursor is null or blank.
            cursor = page.optString("continueCursor").takeIf { !page.isNull("continueCursor") && it.isNotBlank() }
        } while (cursor != null)
        val thread =
            remote.query("assistantChats:getThread", JSONObject().put("chatId", remoteId))
        // Memory text without the prefix, or with malformed JSON after it, yields a null context
        // and no summary update.
        val context =
            thread
                .optString("memory")
                .takeIf { it.startsWith("alrerix-context-v1:") }
                ?.removePrefix("alrerix-context-v1:")
                ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
        store.db.durable {
            // Unsynced local edits on this thread keep their shadow and summary.
            val activeTurn =
                dao.operations().any {
                    it.threadId == threadId &&
                        it.state != "done" &&
                        it.kind != "turn"
                }
            messagePages.forEachIndexed { index, remoteMessage ->
                val messageId = remoteMessage.getString("id")
                // Messages already stored are skipped, so repeated pulls insert only new ones.
                if (dao.message(messageId) != null) return@forEachIndexed
                val role = remoteMessage.getString("role")
                val text = remoteMessage.getString("text")
                val hash = store.putText(text)
                // Sequence comes from the position in the full server list, including skipped
                // messages; the third message gets 3 even when the first two already exist.
                val sequence = index + 1L
                val toolCalls = remoteMessage.optJSONObject("toolCalls")
                val record = toolCalls?.optJSONObject("record")
                // The operation id falls back in order: a non-blank record.operationId, then
                // requestId, then the message id itself.
                val operationId =
                    record
                        ?.optString("operationId")
                        ?.takeIf { it.isNotBlank() }
                        ?: remoteMessage.optString("requestId", messageId)
                val toolsJson =
                    if (toolCalls != null) {
                        // The record object itself receives promptContext; a message with
                        // toolCalls but no record stores just {"promptContext":...} or {}.
                        val combined = record ?: JSONObject()
                        toolCalls.optJSONObject("promptContext")?.let {
                            combined.put("promptContext", it)
                        }
                        combined.toString()
                    } else {
                        "{}"
                    }
                dao.message(
                    AssistantMessage(
                        id = messageId,
                        threadId = threadId,
                        role = role,
                        contentHash = hash,
                        sequence = sequence,
                        operationId = operationId,
                        toolsJson = toolsJson,
                        compacted = !remoteMessage.optBoolean("visible", true),
                    ),
                )
            }
            // Both the shadow and the summary are left alone while a local edit is pending.
            if (!activeTurn) saveShadow(threadId, thread)
            if (!activeTurn && context != null) {
                // The summary applies only if the "through" message is stored locally; otherwise
                // the thread keeps its old summary.
                val throughSequence =
                    dao
                        .messages(threadId)
                        .firstOrNull { it.id == context.optString("through") }
                        ?.sequence
                if (throughSequence != null) {
                    dao.thread(
                        requireNotNull(dao.thread(threadId))
                            .copy(
                                summary = context.optString("summary"),
                                summarizedThrough = throughSequence,
                            ),
                    )
                }
            }
        }
    }

    // With firstPage true, each filter fetches only its first page of 50 and no messages are
    // pulled.
    fun refreshHistory(firstPage: Boolean = false) {
        check(active())
        // Trashed threads come from a separate "trash" listing, so both filters are walked.
        listOf("all", "trash").forEach { filter ->
            var cursor: String? = null
            do {
                val page =
                    remote.query(
                        "assistantChats:listThreads",
                        JSONObject().put("limit", 50).put("filter", filter).put("cursor", cursor ?: JSONObject.NULL),
                    )
                val items = page.getJSONArray("items")
                for (index in 0 until items.length()) {
                    // Checked per thread, so deactivation stops the pass mid-page.
                    check(active())
                    val remoteThread = items.getJSONObject(index)
                    val remoteId = remoteThread.getString("id")
                    val existing = dao.threads().firstOrNull { it.remoteId == remoteId }
                    // A thread seen for the first time uses its remote id as its local id.
                    val localId = existing?.id ?: remoteId
                    store.db.durable {
                        // Unsynced local edits win over the server copy.
                        val activeTurn =
                            dao.operations().any {
                                it.threadId == localId &&
                                    it.state != "done" &&
                                    it.kind != "turn"
                            }
                        // Pending local edits mean the server copy is ignored for this thread.
                        if (activeTurn) return@durable
                        // For a new thread, originNoteId points to the local note whose remoteId
                        // matches; if none exists, the raw remote origin id is kept.
                        val base =
                            existing ?: AssistantThread(
                                id = localId,
                                title = remoteThread.getString("title"),
                                originNoteId =
                                    remoteThread
                                        .takeIf { !it.isNull("originEntityId") }
                                        ?.optString("originEntityId")
                                        ?.let { origin ->
                                            notes.dao.notes().firstOrNull {
                                                it.remoteId == origin
                                            }?.id ?: origin
                                        },
                            )
                        val settings = JSONObject(existing?.settings ?: "{}")
                        // optLong returns 0 for a missing pinnedAt, so an unpinned thread loses
                        // its local pin, while pinnedAt=1700 stores 1700.
                        if (remoteThread.optLong("pinnedAt") > 0L) {
                            settings.put("pinnedAt", remoteThread.getLong("pinnedAt"))
                        } else {
                            settings.remove("pinnedAt")
                        }
                        val updated =
                            base.copy(
                                remoteId = remoteId,
                                title = remoteThread.getString("title"),
                                engine = remoteThread.getString("engine"),
                                trashed = !remoteThread.isNull("trashedAt"),
                                revision = remoteThread.getLong("revision"),
                                updatedAt = remoteThread.getLong("updatedAt"),
                                settings = settings.toString(),
                            )
                        // turnStatus defaults to "idle" when the server omits it.
                        dao.thread(
                            updated.copy(
                                settings =
                                    JSONObject(updated.settings)
                                        .put("turnStatus", remoteThread.optString("turnStatus", "idle"))
                                        .toString(),
                            ),
                        )
                    }
                    // The message pull runs outside the durable block, once for each thread on
                    // each page.
                    if (!firstPage) pullChat(localId, remoteId)
                }
                cursor =
                    page.optString("continueCursor")
                        .takeIf { !page.isNull("continueCursor") && it.isNotBlank() }
            } while (cursor != null && !firstPage)
        }
        // Prompts are fetched only after both thread listings have finished without error.
        val preferences = remote.query("userPreferences:get", JSONObject())
        val prompts = preferences.optJSONArray("customPrompts") ?: JSONArray()
        store.db.durable {
            // A pending "prompts" operation means local prompt edits are still unsent, so the
            // server list is not written over them.
            if (dao.operations().any { it.kind == "prompts" && it.state != "done" }) return@durable
            // The server array is passed as both value arguments, matching what syncPrompts
            // records as syncedValue.
            dao.preference(AssistantPreference("prompts", prompts.toString(), prompts.toString()))
        }
    }

}
