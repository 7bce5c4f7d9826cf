/*
 * Carries out the assistant's tool actions. tool() reads the action name and routes it: chat
 * writes run inside a store transaction, reviewed edits and flow writes go to their own handlers,
 * and note writes run inside a notes transaction. All other actions are answered from downloaded
 * notes, chats, attachments and stored text, or from the remote API. Web search results are kept
 * as a receipt under the operation id, so a repeated call with that id reuses the stored result.
 * Some actions call tool() again under the same operation id, for example to read several notes or
 * to build a workspace map.
 */
package com.alrerix.android.assistant

import android.util.Log
import com.alrerix.android.local.LocalNotesStore
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every tool call first checks the active lambda, so an inactive repository refuses all actions.
 * dao holds the threads, messages, operations and preferences, while notes holds note rows and
 * bodies.
 */
class AssistantRepository(
    private val store: AssistantStore,
    private val notes: LocalNotesStore,
    private val remote: AssistantRemote,
    private val world: AssistantWorld,
    private val active: () -> Boolean,
    private val dao: AssistantDao,
) {
    companion object {
        /**
         * These actions return straight from a store.db transaction, before any of the later
         * routing runs.
         */
        private val CHAT_WRITES = setOf("create_chat", "rename_chat", "trash_chat", "save_chat", "merge_chats")
        /**
         * set_title is caught earlier and sent to setTitle, so in practice only propose_edit
         * reaches edit through this set.
         */
        private val ALWAYS_REVIEWED = setOf("propose_edit", "set_title")
    }

    /** Runs the web search once per operation and keeps its receipt. */
    private fun searchWeb(operationId: String, request: JSONObject): JSONObject {
        // The receipt key is built only from the operation id, so calls that share an id share one
        // receipt whatever their query.
        val key = "web-search:$operationId"
        dao.preference(key)?.value?.let { cached ->
            val receipt = JSONObject(cached)
            // Any state other than done, including a sending mark left by a call that never
            // finished, throws instead of sending the search again.
            if (receipt.optString("state") == "done") return receipt.getJSONObject("result")
            error("web_search_receipt_unknown")
        }
        // The sending mark is committed in its own transaction before the network call, so a crash
        // during the request leaves that mark behind.
        store.db.durable {
            dao.preference(AssistantPreference(key, """{"state":"sending"}"""))
        }
        val result = remote.api("/v1/assistant/web-search", request)
        // The result is recorded as done together with the full response, so a later call with
        // this operation id returns it from the cache.
        store.db.durable {
            dao.preference(
                AssistantPreference(
                    key,
                    JSONObject().put("state", "done").put("result", result).toString(),
                ),
            )
        }
        return result
    }

    // Swaps an earlier meeting transcript for a pointer to its latest version.
    private fun summaryMetadata(metadata: String): String {
        // Metadata that is not a JSON object comes back unchanged, and so does an object without a
        // meeting key.
        val source = runCatching { JSONObject(metadata) }.getOrNull() ?: return metadata
        return if (!source.has("meeting")) metadata
        else source.put(
            "meeting",
            "LIVE MEETING TRANSCRIPT: an earlier moment of it went with this message. Its latest version is in a later message of this conversation.",
        ).toString()
    }

    /** Runs one assistant tool action and returns its result. */
    internal fun tool(args: JSONObject, operationId: String): JSONObject {
        // check throws IllegalStateException when the repository is not active, before the action
        // is even read.
        check(active())
        val action = args.getString("action")
        if (action in CHAT_WRITES) return store.db.durable { toolLocked(operationId, args, action) }
        check(active())
        val id = args.optString("noteId")
        if (action == "set_title") return setTitle(args, operationId)
        // A non-null meetingBusy result ends the call before any edit, flow, read or note write
        // takes place.
        meetingBusy(args)?.let { return it }
        if (action in ALWAYS_REVIEWED) return edit(args, operationId)
        if (action == "list_processes") {
            return world.processes(
                args.optString("status").ifBlank { null },
                args.optInt("offset", 0),
            )
        }
        if (action in AssistantActions.FLOW_WRITES) {
            // wake() runs only after flowWrite returns. If flowWrite throws, wake() is skipped.
            return getActions().flowWrite(action, args, operationId).also { wake() }
        }
        if (action in AssistantActions.READS) {
            // A null read result becomes an IllegalArgumentException rather than an empty reply.
            return requireNotNull(getActions().read(action, args))
        }
        if (action == "get_usage") {
            val usage = remote.api("/v1/usage")
            // Passes on only the plan and the credits.
            return JSONObject()
                .put("plan", usage.opt("plan") ?: JSONObject.NULL)
                .put("credits", usage.opt("credits") ?: JSONObject.NULL)
        }
        if (action in WRITES) {
            // The write runs inside a notes.db transaction, and its result is cast to JSONObject.
            val edited = notes.db.durable {
                toolLocked(operationId, action, args, id)
            } as JSONObject
            // Notes observers are woken for any status except unchanged.
            if (edited.optString("status") != "unchanged") wake("notes")
            return edited
        }
        // Negative offsets are raised to 0. Callers also clamp the value to the size of what they
        // page over.
        fun page(key: String) = args.optInt(key, 0).coerceAtLeast(0)
        return when (action) {
            "list_notes", "search_notes" -> {
                val query = args.optString("query")
                // Archived notes are always left out. For search_notes, the query is matched
                // against the title, ignoring case, and then against the body. A note without a
                // downloaded body matches only by its title. A blank query matches every note.
                val matches = notes.dao.notes().filter { row ->
                    !row.archived && (
                        action == "list_notes" || row.title.contains(query, true) ||
                            notes.body(row.bodyRef ?: return@filter false)?.contains(query, true) == true
                    )
                }
                // Pages hold 20 items. With 45 matches, offset 20 returns items 20 to 39 with
                // nextOffset 40. Offset 40 returns 5 items with nextOffset null, because 60 is not
                // below 45.
                val offset = page("offset").coerceAtMost(matches.size)
                JSONObject()
                    .put("scope", "downloaded_local_notes")
                    .put("total", matches.size)
                    .put("nextOffset", if (offset + 20 < matches.size) offset + 20 else JSONObject.NULL)
                    .put("items", JSONArray().also { rows ->
                        matches.drop(offset).take(20).forEach { row ->
                            rows.put(
                                JSONObject().put("id", row.id).put("title", row.title)
                                    .put("downloaded", row.bodyRef != null),
                            )
                        }
                    })
            }
            "read_notes" -> JSONObject().put(
                "items",
                JSONArray().also { results ->
                    val requested = args.getJSONArray("noteIds")
                    // At most 12 ids are read, each through a recursive read_note. One failing id
                    // throws and ends the whole call.
                    val count = minOf(12, requested.length())
                    for (index in 0 until count) {
                        results.put(
                            tool(
                                JSONObject()
                                    .put("action", "read_note")
                                    .put("noteId", requested.getString(index)),
                                operationId,
                            ),
                        )
                    }
                },
            )
            "search_in_note" -> {
                val row = requireNotNull(notes.dao.note(id!!))
                val body = notes.body(requireNotNull(row.bodyRef))
                val query = args.getString("query")
                // An empty or blank query throws. Without this check, indexOf would match at the
                // offset itself.
                require(query.isNotBlank())
                val start = page("offset").coerceAtMost(body.length)
                // The search starts at the clamped offset, so the caller pages through matches by
                // passing a later offset.
                val index = body.indexOf(query, start, ignoreCase = true)
                // A miss gives position -1 and an empty excerpt. A hit at index 100 with a
                // 5-character query gives body.substring(0, 605): up to 150 characters before the
                // match and 500 after its end.
                JSONObject()
                    .put("id", id)
                    .put("hash", row.contentHash)
                    .put("position", index)
                    .put(
                        "excerpt",
                        if (index < 0) "" else body.substring(
                            (index - 150).coerceAtLeast(0),
                            (index + query.length + 500).coerceAtMost(body.length),
                        ),
                    )
            }
            "list_folders" -> JSONObject().put(
                "items",
                JSONArray().also {
                    // Non-archived folders are paged 50 at a time. The reply carries no total and
                    // no nextOffset.
                    notes.dao.folders().filter { folder -> !folder.archived }
                        .drop(page("offset")).take(50).forEach { folder ->
                            it.put(JSONObject().put("id", folder.id).put("name", folder.name))
                        }
                },
            )
            "list_titles", "workspace_map" -> JSONObject()
                .put("scope", "downloaded_local_notes_and_folders")
                .put("notes", tool(JSONObject().put("action", "list_notes").put("offset", args.optInt("offset")), operationId))
                .put("folders", tool(JSONObject().put("action", "list_folders"), operationId))
            "read_note" -> {
                var row = requireNotNull(notes.dao.note(id!!))
                // When the body is missing, one fetch is tried. Its failure is only logged, and
                // the row is read again so a fresh bodyRef is picked up.
                if (row.bodyRef == null) {
                    runCatching { world.fetch(id) }
                        .onFailure { Log.w("AlrerixAssistant", "Note body not downloaded for the assistant", it) }
                    row = notes.dao.note(id) ?: row
                }
                // If the body is still missing after the fetch, the call fails with
                // body_not_downloaded.
                val text = row.bodyRef?.let { notes.body(it) } ?: error("body_not_downloaded")
                val offset = page("offset").coerceAtMost(text.length)
                // Text is returned in 24,000-character windows. For a 50,000-character body,
                // offset 0 ends at 24,000 with nextOffset 24,000, and offset 48,000 ends at 50,000
                // with nextOffset null.
                val end = minOf(text.length, offset + 24_000)
                JSONObject()
                    .put("id", row.id)
                    .put("title", row.title)
                    .put("hash", row.contentHash)
                    .put("text", text.substring(offset, end))
                    .put("offset", offset)
                    .put("nextOffset", if (end < text.length) end else JSONObject.NULL)
            }
            "open_note" -> {
                val row = requireNotNull(notes.dao.note(id!!))
                // Only a non-archived note with a downloaded body can be opened. Otherwise the
                // call throws note_unavailable.
                check(!row.archived && row.bodyRef != null) { "note_unavailable" }
                // toolLocked is given the result while it is ui_pending, inside a store
                // transaction. receiptId is added to the returned object afterwards.
                JSONObject().put("noteId", id).put("status", "ui_pending").also {
                    store.db.durable { toolLocked(operationId, args, it) }
                }.put("receiptId", operationId)
            }
            "list_chats" -> JSONObject().put(
                "items",
                JSONArray().also {
                    // Threads whose settings are marked purged are hidden. Only the first 50 of
                    // the rest are listed, with no paging.
                    dao.threads().filter {
                        !JSONObject(it.settings).optBoolean("purged")
                    }.take(50).forEach { row ->
                        it.put(
                            JSONObject().put("id", row.id).put("title", row.title)
                                .put("archived", row.archived),
                        )
                    }
                },
            ).put("scope", "downloaded_local_chats")
            "get_chat" -> requireNotNull(dao.thread(args.getString("chatId"))).let {
                AssistantContext.titleFields(JSONObject().put("id", it.id), it.title)
                    .put("messages", AssistantContext.history(store, it))
            }
            "list_attachments" -> JSONObject().put("items", JSONArray().also { array ->
                val chatId = args.getString("chatId")
                // Only entries typed attachment are listed. Those from message quotes carry their
                // stored character count, while chips do not.
                fun collect(items: JSONArray, stored: Boolean) = (0 until items.length()).forEach { index ->
                    val item = items.getJSONObject(index)
                    if (item.optString("type") == "attachment") array.put(
                        JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
                            .also { out -> if (stored) out.put("chars", item.getInt("chars")) },
                    )
                }
                dao.messages(chatId).forEach { message ->
                    JSONObject(message.metadata).optJSONArray("quotes")?.let { collect(it, true) }
                }
                val thread = dao.thread(chatId)
                // Chips come from stored text when the thread has a chipsRef, and otherwise from
                // its inline chips. A missing thread gives an empty list.
                collect(
                    JSONArray(thread?.chipsRef?.let(store::text) ?: thread?.chips ?: "[]"),
                    false,
                )
            })
            "read_attachment" -> {
                // Attachments are looked up as preferences keyed by their id. A missing one
                // throws.
                val attachment = requireNotNull(
                    dao.preference("attachment:" + args.getString("attachmentId")),
                ).value.let(::JSONObject)
                val text = store.text(attachment.getString("ref"))
                val offset = page("offset").coerceAtMost(text.length)
                val end = minOf(text.length, offset + 24_000)
                JSONObject().put("id", attachment.getString("id")).put("name", attachment.getString("name"))
                    .put("text", text.substring(offset, end)).put("nextOffset", if (end < text.length) end else JSONObject.NULL)
            }
            "web_search" -> {
                // count defaults to 5 and is clamped to 1 through 10. Any recency other than day,
                // week, month or year is sent as null. The device's date and time zone go with the
                // request.
                val request = JSONObject().put("query", args.getString("query"))
                    .put("count", args.optInt("count", 5).coerceIn(1, 10))
                    .put("recency", args.optString("recency").takeIf {
                        it in listOf("day", "week", "month", "year")
                    } ?: JSONObject.NULL)
                    .put("today", LocalDate.now().toString())
                    .put("timezone", ZoneId.systemDefault().id)
                // provider and model are stripped from the object returned by searchWeb before it
                // is passed on.
                searchWeb(operationId, request).also { response ->
                    response.remove("provider")
                    response.remove("model")
                }
            }
            "read_tool_result" -> {
                val text = store.text(args.getString("ref"))
                val offset = page("offset").coerceAtMost(text.length)
                // Stored tool results are paged in 23,000-character windows, one thousand fewer
                // than notes and attachments.
                val end = minOf(text.length, offset + 23_000)
                JSONObject().put("ref", args.getString("ref"))
                    .put("text", text.substring(offset, end))
                    .put("nextOffset", if (end < text.length) end else JSONObject.NULL)
            }
            "read_app_guide" -> AssistantPhoneGuide.read(args.optString("topic"))
            "open_export" -> {
                // A chat that belongs to a meeting gets a refusal with instructions. No receipt is
                // recorded for it.
                if (askedFromMeeting(args.getString("_threadId"))) {
                    return JSONObject().put("status", "export_after_meeting")
                        .put(
                            "next",
                            "Nothing opened: Export does not open from a meeting's chat. " +
                                "Tell the person so, plainly, and never say it opened. " +
                                "When the meeting ends, they open its note and tap ⋯ › Exportar " +
                                "to save or share it as Text, Markdown, Word or PDF.",
                        )
                }
                val folderId = args.optString("folderId").ifBlank { null }
                // A blank folderId means a single note is exported, and that note must exist and
                // not be archived.
                val fields = if (folderId == null) {
                    val row = notes.dao.note(id!!)
                    check(row != null && !row.archived) { "note_unavailable" }
                    JSONObject().put("export", "note").put("noteId", row.id)
                } else {
                    val folder = notes.dao.folders().firstOrNull { it.id == folderId && !it.archived }
                    check(folder != null) { "folder_unavailable" }
                    JSONObject().put("export", "folder").put("folderId", folder.id).put("name", folder.name)
                }
                // As with open_note, the pending UI action is handed to toolLocked inside a store
                // transaction before receiptId and the guidance text are added.
                fields.put("status", "ui_pending").also {
                    store.db.durable { toolLocked(operationId, args, it) }
                }
                fields
                    .put("receiptId", operationId)
                    .put(
                        "next",
                        "The Export sheet opens in front with Text, Markdown, Word and PDF. " +
                            "The person picks the format, then saves it to Downloads or shares it. " +
                            "Nothing is exported until they pick.",
                    )
            }
            "get_preferences" -> JSONObject()
                .put("customPrompts", prompts()).put("engines", JSONArray(listOf("normal", "deep")))
            "get_activity" -> JSONObject().put(
                "items",
                JSONArray().also {
                    // Only turn operations are listed, and only the last 30 of them in the order
                    // the DAO returns.
                    dao.operations().filter { op -> op.kind == "turn" }
                        .takeLast(30).forEach { op ->
                            it.put(
                                JSONObject().put("id", op.id).put("chatId", op.threadId)
                                    .put("state", op.state).put("step", op.step),
                            )
                        }
                },
            )
            "discover_actions" -> JSONObject().put("tools", TOOLS)
            else -> error("unsupported_action")
        }
    }

}
