/*
 * Replays one queued assistant operation against the remote chat backend, then records the outcome
 * locally. Each operation loads its thread and JSON payload and sends one or two remote mutations.
 * For most kinds it then reads the chat back and compares it with what was requested. Only after
 * that check passes does it write the server's values, a new shadow baseline and the operation's
 * done status in a single `store.db.durable` block. A failure throws before that block runs, so
 * the operation stays queued.
 */
package com.alrerix.android.assistant

import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.net.ConvexClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * `store` holds payload text by reference and owns the transaction scope, `dao` holds threads,
 * messages, operations and preferences, and `notes` maps local note ids to remote ids.
 */
class AssistantRepository(
    private val store: AssistantStore,
    private val notes: LocalNotesStore,
    private val remote: AssistantRemote,
    private val dao: AssistantDao,
) {
    // Replays one queued assistant operation against the remote service and records the result locally.
    private fun sync(op: AssistantOperation) {
        // Throws if the thread row was deleted while the operation was still queued.
        val thread = requireNotNull(dao.thread(op.threadId))
        val payload = JSONObject(store.text(op.payloadRef))
        // Without a `remoteId`, edits cannot reach the server. If a `create` for the thread is
        // still queued, the method returns with the operation untouched so it is retried once
        // `create` assigns the id. Otherwise the operation is closed as local-only.
        if (op.kind != "create" && op.kind != "prompts" && thread.remoteId == null) {
            val createPending = dao.operations().any { it.threadId == thread.id && it.kind == "create" }
            if (createPending) return
            store.db.durable {
                // Purging a never-synced thread only flags its settings as purged locally.
                if (op.kind == "purge") {
                    val latest = requireNotNull(dao.thread(thread.id))
                    dao.thread(latest.copy(settings = JSONObject(latest.settings).put("purged", true).toString()))
                }
                dao.operation(op.copy(status = "done", payloadRef = store.putText("""{"localOnly":true}""")))
            }
            return
        }
        // `put` returns the same object, so later `args.put` chains keep adding fields to this one
        // request.
        val args = JSONObject().put("chatId", thread.remoteId)
        if (op.kind == "status") {
            // A status is superseded when a pending local status for the thread has a higher
            // `seq`. For example, payload `seq` 4 against a local `seq` 5 gives `applied = null`
            // and sends no mutation.
            val newerLocalIntent = statuses(op.threadId).any { (_, local) ->
                local.optLong("seq") > payload.optLong("seq")
            }
            val applied: String? = if (newerLocalIntent) null else {
                val generating = payload.getBoolean("generating")
                val requested = payload.optString("status").takeIf(String::isNotBlank)
                args.put("generating", generating).put("requestId", payload.getString("requestId"))
                try {
                    // The request is a copy of `args`, so the explicit status only goes out on the
                    // first attempt. The retry sends `args` without it.
                    remote.mutation("assistantChats:setGenerating", JSONObject(args.toString()).also { request ->
                        if (requested != null) request.put("status", requested)
                    })
                    // The applied status is the explicit one if given, otherwise "generating" or
                    // "done" from the flag.
                    requested ?: if (generating) "generating" else "done"
                } catch (e: ConvexClient.ConvexException) {
                    // Only a 400 on an `awaiting_approval` request is retried. Any other error
                    // propagates and leaves the operation queued.
                    if (requested != "awaiting_approval" || e.code != 400) throw e
                    // The backend may reject an explicit approval status; retry without it.
                    remote.mutation("assistantChats:setGenerating", args)
                    "generating"
                }
            }
            store.db.durable {
                // A superseded status leaves the thread's turn status untouched.
                applied?.let { status ->
                    val latest = requireNotNull(dao.thread(thread.id))
                    dao.thread(latest.copy(settings = JSONObject(latest.settings).put("turnStatus", status).toString()))
                }
                // Records the status that was applied, or JSON null when it was superseded.
                dao.operation(op.copy(status = "done", payloadRef = store.putText(JSONObject().put("turnStatus", applied ?: JSONObject.NULL).toString())))
            }
            return
        }
        if (op.kind == "prompts") {
            // This is a three-way check of the server's list against the `base` the edit started
            // from and the local list. A missing `customPrompts` array counts as empty.
            val stored = remote.query("userPreferences:get", JSONObject()).optJSONArray("customPrompts") ?: JSONArray()
            val local = payload.getJSONArray("prompts")
            val base = if (payload.isNull("base")) JSONArray() else JSONArray(payload.getString("base"))
            // Example: base [a], server [a,b], local [a,c] gives a conflict. A server list of
            // [a,c] needs no write, and [a] gets overwritten.
            if (stored.toString() != base.toString() && stored.toString() != local.toString()) throw IllegalStateException(PROMPTS_CONFLICT)
            if (stored.toString() != local.toString()) remote.mutation("userPreferences:setCustomPrompts", JSONObject().put("customPrompts", local))
            val checked = remote.query("userPreferences:get", JSONObject()).getJSONArray("customPrompts")
            // A read-back that differs from the local list fails the operation before anything is
            // stored.
            check(checked.toString() == local.toString())
            store.db.durable {
                // Stores the confirmed list under the `custom-prompts` key.
                dao.preference(PendingPreference("custom-prompts", store.putText(checked.toString()), 0, "done"))
                dao.operation(op.copy(status = "done", payloadRef = store.putText(local.toString())))
            }
            return
        }
        if (op.kind in setOf("rename", "config", "memory", "context")) {
            val field = when (op.kind) { "rename" -> "title"; "config" -> "engine"; "memory" -> "memory"; else -> "scopeEntityIds" }
            val current = remote.query("assistantChats:getThread", JSONObject().put("chatId", thread.remoteId))
            // The shadow is the thread state saved after the last confirmed sync. With no shadow
            // yet, the conflict check is skipped.
            val baseline = dao.preference("thread-shadow:${thread.id}")?.value?.let(::JSONObject)
            val wanted = when (op.kind) {
                "rename" -> AssistantContext.chatTitle(payload.getString("title"))
                "memory" -> AssistantContext.chatMemory(payload.getString("memory"))
                "config" -> payload.opt("engine")
                else -> JSONArray().also { scope -> if (!payload.isNull("noteId")) notes.dao.note(payload.getString("noteId"))?.remoteId?.let(scope::put) }
            }
            // Throws only when the server value moved away from the baseline and also differs from
            // the wanted value, all compared through `syncSame`. Example: baseline "A", server
            // "B", wanted "C" throws, while wanted "B" proceeds.
            if (baseline != null && syncSame(op, current.opt(field)) != syncSame(op, baseline.opt(field)) && syncSame(op, current.opt(field)) != syncSame(op, wanted)) throw IllegalStateException("chat_changed_preserved")
            // Passes the revision just read so the server can reject an edit made against a stale
            // chat.
            args.put("expectedRevision", current.getLong("revision"))
        }
        when (op.kind) {
            "create" -> {
                // The stored create payload gets the thread's current title and engine before
                // sending.
                val request = payload.put("title", thread.title).put("engine", AssistantContext.engine(thread.engine))
                thread.noteId?.let { noteId -> notes.dao.note(noteId)?.remoteId?.let { request.put("originModule", "notes").put("originEntityType", "note").put("originEntityId", it).put("originLabel", thread.title) } }
                val chat = remote.mutation("assistantChats:createChat", request)
                // The returned `legacyKey` must name this local thread, otherwise the chat is not
                // treated as this thread's.
                if (chat.getString("legacyKey") != "android:${thread.id}") throw IllegalStateException("receipt_mismatch")
                store.db.durable {
                    val current = requireNotNull(dao.thread(thread.id))
                    // Local fields are rebuilt from the server's chat, and `lastMessageSince` is
                    // cleared so message tracking restarts from the replaced messages.
                    val updated = current.copy(remoteId = chat.getString("id"), revision = chat.getLong("revision"), engine = AssistantContext.engine(chat.getString("engine")), memory = AssistantContext.chatMemory(chat.optString("memory")), contextChecksum = contextChecksum(chat), lastMessageSince = null, hydrated = true, updatedAt = chat.getLong("updatedAt"))
                    dao.thread(updated); dao.preference(PendingPreference("thread-shadow:${thread.id}", store.putText(updated.stableState()), System.currentTimeMillis()))
                    replaceMessages(updated, chat.getJSONArray("messages"), store)
                    dao.operation(op.copy(status = "done", payloadRef = store.putText("""{"remoteChatId":"${chat.getString("id")}"}""")))
                }
                return
            }

            "append" -> {
                val message = requireNotNull(dao.message(payload.getString("messageId")))
                // `createdAt` comes from the message metadata and falls back to the thread's
                // `updatedAt`.
                val appendRequest = args.put("message", JSONObject()
                    .put("id", message.id).put("role", message.role).put("speaker", "Alrerix").put("provider", "alrerix")
                    .put("text", store.text(message.textRef)).put("visible", !message.deleted)
                    .put("createdAt", JSONObject(message.metadata).optLong("createdAt", thread.updatedAt))
                    .put("requestId", message.id).put("toolCalls", wireMetadata(message)))
                val receipt = remote.mutation("assistantChats:appendMessage", appendRequest)
                // The append only counts once the message is seen in the paginated message listing.
                check(receipt.optBoolean("ok"))
                var cursor: String? = null
                var verified = false
                // Pages of 100 are read until a row matches the message's id, text and visibility,
                // or no cursor remains.
                do {
                    val page = remote.query("assistantChats:listMessages", JSONObject().put("chatId", thread.remoteId).put("cursor", cursor ?: JSONObject.NULL).put("limit", 100))
                    val rows = page.getJSONArray("items")
                    verified = (0 until rows.length()).any { index ->
                        val row = rows.getJSONObject(index)
                        row.optString("id") == message.id && row.optString("text") == store.text(message.textRef)
                            && row.optBoolean("visible", true) == !message.deleted
                    }
                    // A null or blank `continueCursor` ends paging.
                    cursor = page.optString("continueCursor").takeIf { !page.isNull("continueCursor") && it.isNotBlank() }
                } while (!verified && cursor != null)
                if (!verified) throw IllegalStateException("receipt_unverified")
            }

            "rename" -> remote.mutation("assistantChats:renameChat", args.put("title", payload.getString("title")))
            "pin" -> remote.mutation("assistantChats:pinThread", args.put("pinned", payload.getBoolean("pinned")))
            "trash" -> remote.mutation("assistantChats:trashThread", args)
            "restore" -> remote.mutation("assistantChats:restoreThread", args)
            "purge" -> {
                // After a confirmed purge, the thread and every queued operation for it are
                // deleted along with their payload texts, so no read-back follows.
                check(remote.mutation("assistantChats:purgeThread", args.put("confirm", true)).optBoolean("ok"))
                store.db.durable { dao.purge(thread.id); dao.operations().filter { it.threadId == thread.id }.forEach { pending -> dao.delete(pending.id); dao.deleteText(pending.payloadRef) } }
                return
            }
            "memory" -> remote.mutation("assistantChats:saveChat", args.put("messages", JSONArray()).put("memory", payload.getString("memory")))
            "context" -> {
                val request = args.put("messages", JSONArray()).put("scopeModule", "notes")
                val scope = JSONArray()
                // The scope is rebuilt the same way as the wanted value above. It lands in `args`,
                // which the read-back check compares against.
                if (!payload.isNull("noteId")) notes.dao.note(payload.getString("noteId"))?.remoteId?.let(scope::put)
                remote.mutation("assistantChats:saveChat", request.put("scopeEntityIds", scope))
            }
            "config" -> remote.mutation("assistantChats:saveChat", args.put("messages", JSONArray()).put("engine", payload.getString("engine")))
            else -> throw IllegalStateException("unsupported_operation")
        }
        val checked = remote.query("assistantChats:getThread", JSONObject().put("chatId", thread.remoteId))
        // Trash and restore compare the server's `trashedAt` against the thread's `archived` flag
        // as loaded at the start.
        if (op.kind in setOf("trash", "restore") && (!checked.isNull("trashedAt")) != thread.archived) throw IllegalStateException("receipt_mismatch")
        if (op.kind == "pin" && (checked.optLong("pinnedAt") > 0) != payload.getBoolean("pinned")) throw IllegalStateException("receipt_mismatch")
        if (op.kind == "memory" && checked.optString("memory") != AssistantContext.chatMemory(payload.getString("memory"))) throw IllegalStateException("receipt_mismatch")
        if (op.kind == "context") {
            val readScope = checked.optJSONArray("scopeEntityIds")?.toString()
            if (readScope != args.getJSONArray("scopeEntityIds").toString()) throw IllegalStateException("receipt_mismatch")
        }
        if (op.kind == "config" && checked.getString("engine") != payload.getString("engine")) throw IllegalStateException("receipt_mismatch")
        if (op.kind == "rename") {
            val readTitle = checked.getString("title")
            if (AssistantContext.chatTitle(readTitle) != AssistantContext.chatTitle(payload.getString("title"))) throw IllegalStateException("receipt_mismatch")
        }
        store.db.durable {
            val current = requireNotNull(dao.thread(thread.id))
            // Fields come from the read-back, not the payload, and every kind refreshes `revision`
            // and `updatedAt`. This summary also becomes the next shadow baseline for conflict
            // checks.
            val summary = when (op.kind) { "trash", "restore" -> current.copy(archived = !checked.isNull("trashedAt")); "pin" -> current.copy(pinned = checked.optLong("pinnedAt") > 0); "memory" -> current.copy(memory = AssistantContext.chatMemory(checked.optString("memory"))); "context" -> current.copy(scopeEntityIds = current.scopeEntityIds.copy(list = JSONArray(checked.optJSONArray("scopeEntityIds")?.toString() ?: "[]"))); "config" -> current.copy(engine = checked.getString("engine")); "rename" -> current.copy(title = AssistantContext.chatTitle(checked.getString("title"))); else -> current.copy(hydrated = true) }.copy(revision = checked.getLong("revision"), updatedAt = checked.getLong("updatedAt"))
            dao.thread(summary); dao.preference(PendingPreference("thread-shadow:${thread.id}", store.putText(summary.stableState()), System.currentTimeMillis()))
            if (op.kind == "append") {
                val messageId = JSONObject(store.text(op.payloadRef)).optString("messageId")
                // The message is marked synced. Its `operationId` is cleared only when it still
                // points at this operation.
                dao.messages(thread.id).firstOrNull { it.id == messageId }?.let { dao.message(it.copy(syncState = "synced", operationId = if (it.operationId == op.id) null else it.operationId)) }
            }
            if (op.kind == "memory") dao.preferences().firstOrNull { it.key == "notes-conflict:${thread.id}" }?.let(dao::prefs)
            // Unlike the other kinds, the original payload stays referenced by the finished
            // operation.
            dao.operation(op.copy(status = "done", payloadRef = op.payloadRef))
        }
    }

}

/**
 * Message thrown when the server's prompts changed since the edit's base and also differ from the
 * local list.
 */
private const val PROMPTS_CONFLICT = "prompts_conflict_preserved"
