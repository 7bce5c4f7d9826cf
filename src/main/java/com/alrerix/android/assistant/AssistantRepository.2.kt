/*
 * Keeps assistant chats, their messages and a queue of pending sync operations in the local store,
 * and exposes all three as one combined snapshot flow. Writes run inside store.db.durable blocks.
 * Opening a chat reuses a matching live thread or inserts a new one and queues a "catalog"
 * operation, and queuing an "append" first makes sure a "create" operation exists for chats
 * without a remote id. Long drafts and chips are moved out of the thread row into the text store,
 * and the snapshot reads them back so observers see the full text.
 */
package com.alrerix.android.assistant

import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.vault.VaultIds
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray
import org.json.JSONObject

/**
 * world defaults to a fresh AssistantWorld and is shared with the lazily built AssistantActions;
 * store supplies the dao, the text blobs and the db used for durable blocks.
 */
internal class AssistantRepository(
    val store: AssistantStore,
    val notes: LocalNotesStore,
    private val remote: AssistantRemote,
    private val world: AssistantWorld = AssistantWorld(),
    private val active: () -> Boolean,
) {
    private val dao = store.dao
    /**
     * Re-emits whenever threads, messages or operations change; the mapping, including every
     * text-store read, runs on Dispatchers.IO because of flowOn.
     */
    val snapshot: Flow<AssistantSnapshot> = combine(
        dao.observeThreads(), dao.observeMessages(), dao.observeOperations(),
    ) { list, list1, list2 ->
        // Drafts and chips kept out of line are read back from the text store.
        val map = list.map { thread ->
            val s = thread.draftRef?.let { store.text(it) } ?: thread.draft
            val s1 = thread.chipsRef?.let { store.text(it) } ?: thread.chips
            // A stored ref takes precedence over the inline column, because for a long draft the
            // inline draft column holds an empty string and reading it alone would lose the text.
            thread.copy(draft = s, chips = s1)
        }
        // groupBy keeps the order in which threads first appear in the message list, and
        // AssistantContext.ordered orders each thread's messages separately, so the output stays
        // grouped per thread.
        val map2 = list1.groupBy { it.threadId }.values.flatMap { messages -> AssistantContext.ordered(messages) }.map { message ->
            val rawText = store.text(message.textRef)
            AssistantDisplayMessage(
                message,
                if (message.role == "assistant") AssistantContext.visible(rawText) else rawText,
            )
        }
        AssistantSnapshot(map, map2, list2)
    }
        .flowOn(Dispatchers.IO)

    /**
     * Built on first use rather than in the constructor.
     */
    private val actions: AssistantActions by lazy { AssistantActions(notes, world) }

    private fun id(): String = UUID.randomUUID().toString()

    /**
     * Stores the JSON payload as text in the store and keeps only its ref on the operation row;
     * callers may pass their own operationId, otherwise a random UUID is used, and the id is
     * returned either way.
     */
    private fun enqueue(
        threadId: String,
        kind: String,
        payload: JSONObject,
        operationId: String = id(),
    ): String {
        // An append needs the chat to exist remotely, so any missing create row is written before
        // the append row.
        if (kind == "append") { ensureRemote(threadId) }
        dao.operation(AssistantOperation(operationId, threadId, kind, store.putText(payload.toString())))
        return operationId
    }

    /** Queues a remote "create" for a local-only chat that has none pending yet. */
    private fun ensureRemote(threadId: String) {
        val thread = dao.thread(threadId)
        // Nothing is queued when the chat already has a remoteId or its noteId passes
        // VaultIds.isNote.
        if (thread?.remoteId != null || VaultIds.isNote(dao.thread(threadId)?.noteId)) { return }
        // Scans the whole pending queue, so repeated appends add at most one create per chat.
        if (dao.operations().any { it.threadId == threadId && it.kind == "create" }) { return }
        // The payload carries a legacyKey built from the local thread id; thread "abc" gives
        // "android:abc".
        dao.operation(
            AssistantOperation(
                id(),
                threadId,
                "create",
                store.putText(JSONObject().put("legacyKey", "android:$threadId").toString()),
            ),
        )
    }

    /**
     * Without forceNew, returns the first non-archived thread with an equal noteId, so a null
     * noteId matches any noteless thread. New threads start with auto-title on and queue an empty
     * catalog operation in the same durable block.
     */
    fun open(noteId: String?, title: String, forceNew: Boolean = false): String =
        store.db.durable {
            if (!forceNew) {
                val existing = dao.threads()
                    .firstOrNull { !it.archived && it.noteId == noteId }
                // return@durable leaves only the lambda, handing the existing id back as the
                // result of open.
                if (existing != null) return@durable existing.id
            }
            AssistantThread(
                id = id(),
                title = title,
                noteId = noteId,
                settings = """{"autoTitle":true}""",
            ).also {
                dao.thread(it)
                enqueue(it.id, "catalog", JSONObject())
            }.id
        }

    /**
     * Reuses the live chat bound to this meeting key, or creates one without a note and with auto-title off.
     */
    fun openMeeting(key: String, title: String): String = store.db.durable {
        // A match needs no note, not archived, and a meeting key in settings equal to the given
        // key; a thread whose settings fail to parse never matches.
        dao.threads()
            .firstOrNull { !it.archived && it.noteId == null && meetingOf(it) == key }
            ?.let { return@durable it.id }
        AssistantThread(
            id = id(),
            title = title,
            settings = JSONObject().put("autoTitle", false).put("meeting", key).toString(),
        ).also {
            dao.thread(it)
            enqueue(it.id, "catalog", JSONObject())
        }.id
    }

    /**
     * Whether the chat belongs to a meeting and its latest user message was sent from that meeting.
     */
    private fun askedFromMeeting(threadId: String): Boolean {
        // Chats with no meeting key return false at once.
        val key = dao.thread(threadId)?.let(::meetingOf) ?: return false
        // Deleted messages are skipped, so a removed last question does not count.
        val last = AssistantContext.ordered(dao.messages(threadId)).lastOrNull { !it.deleted && it.role == "user" }
        // Only the presence of a meeting key in the metadata is checked, not its value; metadata
        // that is not valid JSON counts as false.
        return last != null && runCatching { JSONObject(last.metadata).has("meeting") }.getOrDefault(false)
    }

    /**
     * optString gives an empty string for a missing key, which ifBlank turns into null; settings
     * text that is not valid JSON also yields null.
     */
    private fun meetingOf(thread: AssistantThread): String? =
        runCatching { JSONObject(thread.settings).optString("meeting").ifBlank { null } }.getOrNull()

    /**
     * Does nothing for an unknown threadId.
     */
    fun draft(threadId: String, value: String, chips: String? = null) = store.db.durable {
        val thread = dao.thread(threadId) ?: return@durable
        // A blank draft is always kept inline, so clearing a draft drops its ref.
        val draftRef = if (value.isBlank()) { null } else { 
            // Up to 8,192 characters stay in the thread row; a 10,000-character draft goes to the
            // text store and the row keeps an empty draft.
            if (value.length <= 8_192) {
                null
            } else {
                // The old blob is overwritten in place only when this row is its sole reference
                // (countRef == 1); a shared ref is left alone and a fresh blob is written instead.
                thread.draftRef?.takeIf { dao.countRef(it) == 1 }?.let { store.updateText(it, value) } ?: store.putText(value)
            }
        }
        val inlineValue = if (draftRef == null) value else ""
        // Chips use a higher 16,384-character limit, so a 10,000-character chips string stays
        // inline; null chips keep the thread's current inline chips.
        val chipsRef = if (chips == null || chips.length <= 16_384) {
            null
        } else {
            thread.chipsRef?.takeIf { dao.countRef(it) == 1 }?.let { store.updateText(it, chips) } ?: store.putText(chips)
        }
        dao.thread(thread.copy(draft = inlineValue, draftRef = draftRef, chips = chips ?: thread.chips, chipsRef = chipsRef))
    }

    companion object {
        const val FALLBACK_WINDOW = 32000L
        const val PROMPTS_CONFLICT = "prompts_conflict_preserved"
        const val SAME_NOTE = "\u0000same-note"
        const val STEERING = "The user added this while you were working. Take it into account from now on. Do not redo finished steps unless it asks for that."
        const val SUMMARY_BUDGET = 7500
        const val TRANSFORM_SYSTEM = "You edit one selected passage of a note in Alrerix. Follow the instruction on the passage only. Keep its Markdown, links and the note's language unless the instruction asks to translate. Preserve exact numbers, names and facts. Return only the new passage, without quotes or explanations."

        /**
         * Operation states counted as still in flight.
         */
        private val RUNNING = setOf("pending", "sending", "waiting", "uncertain")
        private val CHAT_WRITES = setOf("create_chat", "rename_chat", "trash_chat", "save_chat", "merge_chats")
        private val ALWAYS_REVIEWED = setOf("propose_edit", "set_title")
        /**
         * Union of chat writes, always-reviewed proposals, AssistantActions.WRITES and the note
         * and folder creation actions.
         */
        private val WRITES = CHAT_WRITES + ALWAYS_REVIEWED + AssistantActions.WRITES +
            setOf("create_note", "create_folder", "duplicate_note", "extract_note")

        /**
         * One function tool, local_action, whose only required parameter is action;
         * additionalProperties false excludes any field not listed.
         */
        private val TOOLS: JSONArray = JSONArray("[{\"type\":\"function\",\"function\":{\"name\":\"local_action\",\"description\":\"Read and search downloaded notes, folders, chats, tasks, projects, Flows cards and their activities, tags, versions and relations, inspect turn activity, credits and available schemas, read the capture and transcription jobs of this phone with their state and raw error (list_processes), or search the web through AlreRix with provenance and recency. Create notes, folders, chats, tasks, projects, Flows cards and activities. Update, complete, move, trash or restore tasks and cards. Move, trash or restore notes and folders, rename or move folders, tag notes, save versions and relate notes. Propose note edits with propose_edit (full new text in content, or a range with from and to) and new titles with set_title, which takes only noteId and title and never the content: the person always reviews them with a diff before they apply. Writes require permission and produce verified local receipts awaiting sync. IDs are local projection IDs from list results. Never invent IDs or hashes or claim a remote write. read_app_guide reads the phone app's own manual by topic: how the person does something on Android, where it is, what the app does for them. open_export opens Export of a note (noteId) or a folder (folderId) in front, with its formats, so the person saves or shares the file.\",\"parameters\":{\"type\":\"object\",\"properties\":{\"action\":{\"type\":\"string\",\"enum\":[\"read_note\",\"search_notes\",\"list_notes\",\"list_folders\",\"create_note\",\"propose_edit\",\"set_title\",\"create_folder\",\"duplicate_note\",\"extract_note\",\"list_chats\",\"get_chat\",\"create_chat\",\"rename_chat\",\"trash_chat\",\"save_chat\",\"merge_chats\",\"get_activity\",\"discover_actions\",\"web_search\",\"workspace_map\",\"list_titles\",\"read_notes\",\"search_in_note\",\"list_attachments\",\"read_attachment\",\"open_note\",\"open_export\",\"read_app_guide\",\"get_preferences\",\"read_tool_result\",\"get_usage\",\"list_processes\",\"list_tasks\",\"get_task\",\"list_projects\",\"list_flows\",\"list_cards\",\"get_card\",\"list_tags\",\"list_versions\",\"list_relations\",\"list_trash\",\"create_task\",\"update_task\",\"complete_task\",\"complete_activity\",\"trash_task\",\"restore_task\",\"create_project\",\"create_card\",\"update_card\",\"move_card\",\"trash_card\",\"restore_card\",\"create_activity\",\"move_note\",\"trash_note\",\"restore_note\",\"rename_folder\",\"move_folder\",\"trash_folder\",\"restore_folder\",\"tag_note\",\"untag_note\",\"save_version\",\"relate_notes\",\"unrelate_notes\"]},\"noteId\":{\"type\":\"string\"},\"title\":{\"type\":\"string\"},\"content\":{\"type\":\"string\"},\"query\":{\"type\":\"string\"},\"expectedHash\":{\"type\":\"string\"},\"chatId\":{\"type\":\"string\"},\"parentId\":{\"type\":\"string\"},\"recency\":{\"type\":\"string\"},\"attachmentId\":{\"type\":\"string\"},\"ref\":{\"type\":\"string\"},\"taskId\":{\"type\":\"string\"},\"projectId\":{\"type\":\"string\"},\"cardId\":{\"type\":\"string\"},\"flowId\":{\"type\":\"string\"},\"folderId\":{\"type\":\"string\"},\"targetId\":{\"type\":\"string\"},\"tag\":{\"type\":\"string\"},\"stage\":{\"type\":\"string\"},\"taskType\":{\"type\":\"string\",\"enum\":[\"task\",\"recurring\",\"habit\",\"vice\"],\"description\":\"create_task: task = Do (default), recurring = Repeat, habit = Maintain, vice = Quit\"},\"recurrence\":{\"type\":\"string\",\"enum\":[\"daily\",\"weekly\",\"workdays\",\"monthly\"],\"description\":\"create_task, required for Repeat\"},\"habitTarget\":{\"type\":\"integer\",\"description\":\"create_task, Maintain: times per habitPeriod (default 3)\"},\"habitPeriod\":{\"type\":\"string\",\"enum\":[\"day\",\"week\",\"month\"],\"description\":\"create_task, Maintain (default week)\"},\"viceStartedAt\":{\"type\":\"integer\",\"description\":\"create_task, Quit: epoch ms when the user stopped (default now)\"},\"activityType\":{\"type\":\"string\"},\"priority\":{\"type\":\"string\"},\"status\":{\"type\":\"string\",\"enum\":[\"running\",\"queued\",\"paused\",\"stalled\",\"failed\",\"completed\",\"canceled\"],\"description\":\"list_processes: only the jobs in this state\"},\"offset\":{\"type\":\"integer\"},\"from\":{\"type\":\"integer\"},\"to\":{\"type\":\"integer\"},\"count\":{\"type\":\"integer\"},\"dueAt\":{\"type\":\"integer\"},\"value\":{\"type\":\"number\"},\"chatIds\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"noteIds\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"messages\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"role\":{\"type\":\"string\",\"enum\":[\"user\",\"assistant\"]},\"text\":{\"type\":\"string\"}},\"required\":[\"role\",\"text\"],\"additionalProperties\":false}}},\"required\":[\"action\"],\"additionalProperties\":false}}}]").also {
            // The topic property is added at runtime from AssistantPhoneGuide.TOPIC_SCHEMA.
            // Because also returns the array itself, the chained put then appends
            // AssistantAppActions.SCHEMA as a second array element.
            it.getJSONObject(0).getJSONObject("function").getJSONObject("parameters").getJSONObject("properties")
                .put("topic", AssistantPhoneGuide.TOPIC_SCHEMA)
        }.put(AssistantAppActions.SCHEMA)

        /**
         * Keyed by string and backed by ConcurrentHashMap, so concurrent callers can read and
         * update it without extra locking.
         */
        private val sessions = ConcurrentHashMap<String, AssistantRepository>()
    }
}
