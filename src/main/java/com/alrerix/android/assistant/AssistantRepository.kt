/*
 * Decides whether a thread awaits user approval, checking only that thread's operations first and
 * falling back to the turnStatus in its settings JSON.
 */

package com.alrerix.android.assistant

import android.content.Context
import android.os.Build
import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.editor.JournalFolder
import com.alrerix.android.editor.NoteInsertChannel
import com.alrerix.android.editor.NoteInsertResult
import com.alrerix.android.editor.NoteInsertion
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.flows.FlowsSyncWorker
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.SyncState
import com.alrerix.android.meeting.MeetingForAssistant
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.ui.assistantJobs
import com.alrerix.android.vault.VaultIds
import com.alrerix.android.work.NotesSyncWorker
import com.alrerix.android.work.TasksSyncWorker
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray
import org.json.JSONObject

fun awaitingApproval(
    thread: AssistantThread,
    operations: List<AssistantOperation>,
): Boolean {
    val threadOps = operations.filter { it.threadId == thread.id }
    // A waiting turn takes precedence over status markers and stored settings.
    if (threadOps.any { it.kind == "turn" && it.state == "waiting" }) return true
    // Any turn still pending or sending, or any status not done, means the thread is not awaiting
    // approval.
    if (threadOps.any {
            (it.kind == "turn" && it.state in setOf("pending", "sending")) ||
                (it.kind == "status" && it.state != "done")
        }
    ) return false
    // Unparseable settings give null, which makes the result false.
    return runCatching { JSONObject(thread.settings).optString("turnStatus") }.getOrNull() ==
        "awaiting_approval"
}

class AssistantRepository(
    val store: AssistantStore,
    val notes: LocalNotesStore,
    private val remote: AssistantRemote,
    private val world: AssistantWorld = AssistantWorld(),
    private val active: () -> Boolean = { true },
) {

    /*
     * Keeps assistant chats, their messages and a queue of pending sync operations in the local store,
     * and exposes all three as one combined snapshot flow. Writes run inside store.db.durable blocks.
     * Opening a chat reuses a matching live thread or inserts a new one and queues a "catalog"
     * operation, and queuing an "append" first makes sure a "create" operation exists for chats
     * without a remote id. Long drafts and chips are moved out of the thread row into the text store,
     * and the snapshot reads them back so observers see the full text.
     */
    /**
     * world defaults to a fresh AssistantWorld and is shared with the lazily built AssistantActions;
     * store supplies the dao, the text blobs and the db used for durable blocks.
     */
    private val dao = store.dao
    /**
     * Re-emits whenever threads, messages or operations change; the mapping, including every
     * text-store read, runs on Dispatchers.IO because of flowOn.
     */
    val snapshot: Flow<AssistantSnapshot> = combine(
        dao.observeThreads(), dao.observeMessages(), dao.observeOperations(),
    ) { threadRows, messageRows, operations ->
        // Drafts and chips kept out of line are read back from the text store.
        val threads = threadRows.map { thread ->
            val draft = thread.draftRef?.let { store.text(it) } ?: thread.draft
            val chips = thread.chipsRef?.let { store.text(it) } ?: thread.chips
            // A stored ref takes precedence over the inline column, because for a long draft the
            // inline draft column holds an empty string and reading it alone would lose the text.
            thread.copy(draft = draft, chips = chips)
        }
        // groupBy keeps the order in which threads first appear in the message list, and
        // AssistantContext.ordered orders each thread's messages separately, so the output stays
        // grouped per thread.
        val displayMessages = messageRows.groupBy { it.threadId }.values.flatMap { messages -> AssistantContext.ordered(messages) }.map { message ->
            val rawText = store.text(message.textRef)
            AssistantDisplayMessage(
                message,
                if (message.role == "assistant") AssistantContext.visible(rawText) else rawText,
            )
        }
        AssistantSnapshot(threads, displayMessages, operations)
    }
        .flowOn(Dispatchers.IO)

    /**
     * Built on first use rather than in the constructor.
     */
    private val actions: AssistantActions by lazy { AssistantActions(notes, world) }

    private fun id(): String = UUID.randomUUID().toString()

    private fun now(): Long = System.currentTimeMillis()

    /** Wraps a value for the turn helpers that read and replace it in place. */
    private fun <T> ref(value: T): Ref.ObjectRef<T> = Ref.ObjectRef<T>().also { it.element = value }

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
        // Scans the whole queue, so repeated appends add at most one create per chat while one is
        // still pending or sending; after a failed create the next append queues a fresh one.
        if (dao.operations().any { it.threadId == threadId && it.kind == "create" && it.state in listOf("pending", "sending") }) { return }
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
            noteId = null,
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


    /*
     * Records changes to an assistant thread inside store.db.durable: attachments, engine and
     * permission settings, saved prompts, the context note and purge. Each write goes through
     * AssistantDao, and most then pass a kind and a JSON payload to enqueue. Attachment bodies go into
     * the store through putText, and only their reference travels in the chip that is appended to the
     * thread's draft. Prompt writes keep the synced shadow and a base so that a conflicting edit can
     * be told apart, and unsent prompt operations are folded into one. withImages later turns stored
     * image references back into vision parts for a request.
     */
    /**
     * The constructor is private, so instances are made only from code inside this class.
     */




    fun attach(threadId: String, name: String, text: String) = store.db.durable {
        val thread = requireNotNull(dao.thread(threadId))
        // The same id names both the chip and its "attachment:" preference, so either one can be
        // found from the other.
        val id = id()
        // The full text lives only behind ref, and chars records its full length. text keeps at
        // most the first 24,000 characters, so a 30,000-character file gives chars 30000 and a
        // 24,000-character text.
        val part = JSONObject()
            .put("type", "attachment")
            .put("id", id)
            .put("name", name)
            .put("ref", store.putText(text))
            .put("chars", text.length)
            .put("text", text.take(24_000))
        dao.preference(AssistantPreference("attachment:" + id, part.toString()))
        // The draft and the chips are read from their store references when present, else from the
        // inline columns, and the new part is appended after any chips already there.
        draft(threadId, thread.draftRef?.let { store.text(it) } ?: thread.draft, JSONArray(thread.chipsRef?.let { store.text(it) } ?: thread.chips).put(part).toString())
    }

    fun attachImage(threadId: String, name: String, dataUrl: String) = store.db.durable {
        // Anything but an image data URL fails with IllegalArgumentException "image_unreadable"
        // before any write.
        require(dataUrl.startsWith("data:image/")) { "image_unreadable" }
        val thread = requireNotNull(dao.thread(threadId))
        val id = id()
        val part = JSONObject()
            .put("type", "attachment")
            .put("kind", "image")
            .put("id", id)
            .put("name", name)
            .put("ref", store.putText(dataUrl))
            // Text stand-in; withImages adds the real image part to the request.
            .put("text", "Image attached by the person: $name. You can see it in this request.")
        dao.preference(AssistantPreference("attachment:" + id, part.toString()))
        draft(threadId, thread.draftRef?.let { store.text(it) } ?: thread.draft, JSONArray(thread.chipsRef?.let { store.text(it) } ?: thread.chips).put(part).toString())
    }

    // Rebuilds the most recent user turn's content as vision parts from
    // this turn's image references.
    private fun withImages(messages: JSONArray, messageId: String): JSONArray {
        // The messages are returned unchanged when the stored message is missing, has no quotes
        // array or quotes no image.
        val stored = dao.message(messageId) ?: return messages
        val refs = JSONObject(stored.metadata).optJSONArray("quotes") ?: return messages
        val images = (0 until refs.length()).map { refs.getJSONObject(it) }
            .filter { it.optString("kind") == "image" }
        val dataUrls = images.map { store.text(it.getString("ref")) }
        if (dataUrls.isEmpty()) return messages
        var userIndex: Int? = null
        // The loop keeps the index of the last user message that is not the mid-run note. For
        // user, assistant, note, the images go on index 0.
        for (i in 0 until messages.length()) {
            if (messages.getJSONObject(i).optString("role") != "user") continue
            // A note the user added mid-run is skipped; the images go on the real ask.
            if (!messages.getJSONObject(i).optString("content")
                    .startsWith("The user added this while you were working. Take it into account from now on. Do not redo finished steps unless it asks for that.")) userIndex = i
        }
        // If every user message is the note, nothing is rewritten.
        val target = userIndex?.let { messages.getJSONObject(it) } ?: return messages
        val parts = JSONArray().put(JSONObject()
            .put("type", "text").put("text", target.getString("content")))
        for (url in dataUrls) parts.put(JSONObject()
            .put("type", "image_url").put("image_url", JSONObject().put("url", url)))
        // The target is changed in place, so the caller's array itself now carries the parts.
        target.put("content", parts)
        return messages
    }

    fun configure(threadId: String, engine: String, permission: String) =
        store.db.durable {
            // Any other engine or permission fails with IllegalArgumentException.
            require(engine in listOf("normal", "deep") && permission in listOf("read", "approval", "full"))
            val thread = requireNotNull(dao.thread(threadId))
            // The engine must appear in the thread's catalog, else IllegalStateException
            // "engine_unavailable".
            check(AssistantContext.visibleEngines(JSONObject(thread.settings).optJSONObject("catalog")).contains(engine)) {
                "engine_unavailable"
            }
            // Changing the configuration clears the tier notice.
            val settings = JSONObject(thread.settings)
            settings.remove("tierMoved")
            dao.thread(thread.copy(engine = engine, permission = permission, settings = settings.toString()))
            enqueue(threadId, "config", JSONObject().put("engine", engine))
        }

    fun tierNoticeShown(threadId: String) = store.db.durable {
        val thread = dao.thread(threadId) ?: return@durable
        val settings = JSONObject(thread.settings)
        // JSONObject.remove returns null when no notice was set, and then nothing is written.
        if (settings.remove("tierMoved") == null) return@durable
        dao.thread(thread.copy(settings = settings.toString()))
    }

    /**
     * A missing preference reads as an empty list.
     */
    fun prompts(): JSONArray = JSONArray(dao.preference("prompts")?.value ?: "[]")

    fun queueCompact(threadId: String) = store.db.durable {
        enqueue(threadId, "compact", JSONObject())
    }

    fun savePrompt(threadId: String, promptId: String?, name: String, instruction: String, delete: Boolean = false) = store.db.durable {
        val current = prompts()
        val next = JSONArray()
        for (i in 0 until current.length()) {
            val item = current.getJSONObject(i)
            // With a null promptId no stored id matches, so every prompt is kept and a new one is
            // added under a fresh id.
            if (item.getString("id") != promptId) next.put(item)
        }
        if (!delete) {
            // Deleting skips these checks, so blank arguments are accepted there.
            require(name.isNotBlank() && instruction.isNotBlank())
            next.put(prompt(promptId ?: id(), name, instruction))
        }
        writePrompts(threadId, next)
    }

    fun addPrompts(threadId: String, items: List<Pair<String, String>>) = store.db.durable {
        if (items.isEmpty()) return@durable
        // Parsing the string again gives a separate array to append to.
        val next = JSONArray(prompts().toString())
        items.forEach { (name, instruction) ->
            require(name.isNotBlank() && instruction.isNotBlank())
            next.put(prompt(id(), name, instruction))
        }
        writePrompts(threadId, next)
    }

    private fun prompt(promptId: String, name: String, instruction: String) = JSONObject()
        .put("id", promptId).put("name", name).put("prompt", instruction)
            .put("icon", "auto_awesome")

    private fun writePrompts(threadId: String, next: JSONArray) {
        val current = dao.preference("prompts")
        // Only the value changes. The shadow from the last sync is carried over.
        dao.preference(AssistantPreference("prompts", next.toString(), current?.shadow))
        // When an unsent prompts operation was rewritten, no new one is queued.
        if (collapsePrompts()) return
        // The base is the input of a prompts write still sending, else the
        // last synced shadow.
        val live = dao.operations().filter { it.kind == "prompts" && it.state != "done" }
        val active = live.lastOrNull { it.state == "sending" }
        val base = active?.let { JSONObject(store.text(it.payloadRef)).getJSONArray("prompts").toString() } ?: current?.shadow
        enqueue(threadId, "prompts", JSONObject().put("prompts", next).put("base", base ?: JSONObject.NULL))
    }

    private fun collapsePrompts(): Boolean {
        // Operations still open are pending ones and failed ones, except a failure marked
        // prompts_conflict_preserved.
        val live = dao.operations().filter { operation -> operation.kind == "prompts" && (operation.state == "pending" || operation.state == "error" && operation.error != "prompts_conflict_preserved") }
        if (live.isEmpty()) return false
        val payloads = live.associate { it.id to JSONObject(store.text(it.payloadRef)) }
        val bases = payloads.values.map { it.getJSONArray("prompts").toString() }.toSet()
        // The winner is the first operation whose base is not another open operation's list,
        // meaning it did not build on an unsent write. If every base chains, the first one wins.
        val winner = live.firstOrNull { !bases.contains(payloads.getValue(it.id).opt("base")?.toString()) } ?: live.first()
        val latest = dao.preference("prompts")?.value ?: payloads.getValue(winner.id).getJSONArray("prompts").toString()
        // The winner keeps its own base but sends the newest local list.
        val payload = payloads.getValue(winner.id).put("prompts", JSONArray(latest)).toString()
        dao.operation(winner.copy(payloadRef = store.putText(payload), state = "pending", error = null))
        // Every other open operation is closed as superseded, so only the winner is sent.
        live.filter { it.id != winner.id }.forEach { dao.operation(it.copy(state = "done", resultRef = store.putText("{\"superseded\":true}"), error = null)) }
        return true
    }

    fun bring(threadId: String, noteId: String?) = store.db.durable {
        val thread = requireNotNull(dao.thread(threadId))
        dao.thread(thread.copy(noteId = noteId))
        enqueue(threadId, "context", JSONObject().put("noteId", noteId ?: JSONObject.NULL))
    }

    fun purge(threadId: String): Unit = store.db.durable {
        val thread = requireNotNull(dao.thread(threadId))
        require(thread.archived)
        // A purge that is not yet done blocks a second one, which makes repeated calls harmless.
        if (dao.operations().any { it.threadId == threadId && it.kind == "purge" && it.state != "done" }) return@durable
        enqueue(threadId, "purge", JSONObject())
    }


    /*
     * Applies user actions on assistant threads and messages to local rows through dao, and records
     * each change by enqueuing an operation of a named kind with a JSON payload for the thread. Every
     * public method runs its body inside store.db.durable, so the reads, writes and enqueue calls of
     * one action happen in one block. Thread settings are a JSON string that the methods parse, change
     * one key in, and write back with thread.copy. In branch and merge, each copied message gets new
     * ids and its own "append" enqueue. turnSource builds the JSON description of a turn's source,
     * which is a meeting, a note or a workspace scope.
     */
  fun refreshCatalog(threadId: String) = store.db.durable {
    enqueue(threadId, "catalog", JSONObject())
  }

  /**
   * Fails through requireNotNull or require if the operation is missing or is not of kind
   * "navigate". The stored payload text gains status "opened_in_ui" and is stored again as new
   * text. The row is then marked done and points at the new reference.
   */
  fun ackNavigation(operationId: String): Unit = store.db.durable {
    val operation = requireNotNull(dao.operation(operationId))
    require(operation.kind == "navigate")
    val payload = JSONObject(store.text(operation.payloadRef))
      .put("status", "opened_in_ui")
      .toString()
    dao.operation(operation.copy(state = "done", payloadRef = store.putText(payload)))
  }

  fun title(threadId: String) = store.db.durable {
    val thread = requireNotNull(dao.thread(threadId))
    val settings = JSONObject(thread.settings).put("autoTitle", false).toString()
    dao.thread(thread.copy(settings = settings))
    // autoTitle is switched off first, and the thread is read again here, so the history is built
    // from the row that was just written.
    enqueue(
      threadId,
      "title",
      JSONObject()
        .put("baseTitle", thread.title)
        .put("messages", AssistantContext.history(store, requireNotNull(dao.thread(threadId)))),
    )
  }

  fun rename(threadId: String, requested: String): String = store.db.durable {
    // A blank name fails here before anything is read or written. The stored title is the one
    // AssistantContext.chatTitle returns, not the raw text.
    require(requested.isNotBlank())
    val title = AssistantContext.chatTitle(requested)
    val thread = requireNotNull(dao.thread(threadId))
    dao.thread(
      thread.copy(
        title = title,
        updatedAt = System.currentTimeMillis(),
        settings = JSONObject(thread.settings).put("autoTitle", false).toString(),
      )
    )
    enqueue(threadId, "rename", JSONObject().put("title", title))
  }

  fun pin(threadId: String, pinned: Boolean) = store.db.durable {
    val thread = requireNotNull(dao.thread(threadId))
    // Pinning stores the current time in milliseconds under pinnedAt. Unpinning removes the key,
    // so an unpinned thread has no pinnedAt at all.
    val settings = JSONObject(thread.settings).also {
      if (pinned) it.put("pinnedAt", System.currentTimeMillis()) else it.remove("pinnedAt")
    }.toString()
    dao.thread(thread.copy(settings = settings))
    enqueue(threadId, "pin", JSONObject().put("pinned", pinned))
  }

  fun trash(threadId: String, trash: Boolean = true) = store.db.durable {
    val thread = requireNotNull(dao.thread(threadId))
    dao.thread(thread.copy(archived = trash))
    // stop runs only when trashing. A restore only clears the flag and enqueues "restore".
    if (trash) stop(threadId)
    enqueue(threadId, if (trash) "trash" else "restore", JSONObject())
  }

  fun deleteMessage(messageId: String, deleted: Boolean = true) = store.db.durable {
    val message = requireNotNull(dao.message(messageId))
    dao.message(message.copy(deleted = deleted))
    // Both deleting and restoring a message enqueue the same "append" kind with the message id.
    enqueue(message.threadId, "append", JSONObject().put("messageId", message.id))
  }

  fun branch(threadId: String, through: Long = Long.MAX_VALUE) = store.db.durable {
    val source = requireNotNull(dao.thread(threadId))
    val id = open(source.noteId, source.title, forceNew = true)
    // With the default through, every non-deleted message is copied. With through = 3, only
    // sequences up to 3 are copied. Copies keep their original sequence numbers.
    dao.messages(threadId).filter { it.sequence <= through && !it.deleted }.forEach {
      val copy = it.copy(id = this.id(), threadId = id, operationId = this.id())
      dao.message(copy)
      enqueue(id, "append", JSONObject().put("messageId", copy.id))
    }
    id
  }

  fun merge(ids: List<String>, title: String): String = store.db.durable {
    // At least two distinct thread ids are required.
    require(ids.distinct().size >= 2)
    val id = open(noteId = null, title = title, forceNew = true)
    // The new thread's settings are replaced outright by a single mergedFrom array.
    requireNotNull(dao.thread(id)).copy(
      settings = JSONObject().put("mergedFrom", JSONArray(ids)).toString()
    ).also(dao::thread)
    ids.forEach { source ->
      val title = requireNotNull(dao.thread(source)).title
      dao.messages(source).filter { !it.deleted }.forEach {
        val metadata = JSONObject(it.metadata)
          .put("sourceThreadId", source)
          .put("sourceTitle", title)
          .toString()
        val copy = it.copy(
          id = this.id(),
          threadId = id,
          sequence = nextSequence(id),
          operationId = this.id(),
          metadata = metadata,
        )
        dao.message(copy)
        enqueue(id, "append", JSONObject().put("messageId", copy.id))
      }
      // Each source is trashed right after its messages are copied, which also calls stop on it.
      trash(source, true)
    }
    id
  }

  /**
   * Gives 1 for a thread with no messages, otherwise the highest sequence plus one.
   */
  private fun nextSequence(threadId: String) = (dao.messages(threadId).maxOfOrNull { it.sequence } ?: 0L) + 1

  private fun addMessage(
    threadId: String,
    role: String,
    text: String,
    operationId: String,
    meta: JSONObject = JSONObject(),
  ): AssistantMessage {
    val id = this.id()
    val message = AssistantMessage(
      id = id,
      threadId = threadId,
      role = role,
      textRef = store.putText(text),
      sequence = nextSequence(threadId),
      operationId = operationId,
      metadata = meta.put("createdAt", System.currentTimeMillis()).put("operationId", operationId).toString(),
    )
    dao.message(message)
    enqueue(threadId, "append", JSONObject().put("messageId", id))
    return message
  }

  private fun turnSource(
    thread: AssistantThread,
    contextNoteId: String?,
    title: String,
    body: String,
    selection: String,
    scopeDays: Int,
    scopeFolder: String?,
    alsoOpen: List<String>,
    metadataOnly: Boolean = false,
    meeting: AssistantMeeting? = null,
  ): JSONObject {
    // The meeting shape is used only when the thread has no note of its own.
    if (meeting != null && thread.noteId == null) {
      return JSONObject()
        .put("id", JSONObject.NULL)
        .put("title", meeting.title)
        .put("scope", "meeting")
        .put("note", meeting.noteId?.let { notes.dao.note(it)?.let { row -> JSONObject().put("id", row.id).put("title", row.title) } } ?: JSONObject.NULL)
        .put(
          "reread",
          "The meeting's transcript so far is the LIVE MEETING TRANSCRIPT reference of this message. Answer about the meeting from it. Use list_notes, search_notes or read_note only when the person asks about other notes.",
        )
    }
    // optLong gives 0 for a missing key, so only a positive window is passed on, and null
    // otherwise.
    val window = JSONObject(thread.settings).optLong("window").takeIf { it > 0 }
    // "\u0000same-note" marks a turn that comes from the thread's own note.
    val noteChanged = thread.noteId != null &&
      contextNoteId != "\u0000same-note" &&
      thread.noteId != contextNoteId
    val changedNote = if (noteChanged) notes.dao.note(requireNotNull(thread.noteId)) else null
    val effectiveTitle = if (noteChanged) changedNote?.title ?: thread.title else title
    val effectiveBody = if (noteChanged) {
      changedNote?.bodyRef?.let(notes::body).orEmpty()
    } else {
      body
    }
    val effectiveSelection = if (noteChanged) "" else selection
    // An excerpt is used only for metadata-only turns on a note thread with no selection and a
    // body longer than 6,000 characters.
    val source = if (
      metadataOnly &&
      thread.noteId != null &&
      effectiveSelection.isEmpty() &&
      effectiveBody.length > 6_000
    ) {
      AssistantContext.excerpt(thread.noteId, effectiveTitle, effectiveBody)
    } else {
      AssistantContext.source(
        thread.noteId,
        effectiveTitle,
        effectiveBody,
        effectiveSelection,
        window,
      )
    }
    if (thread.noteId == null) {
      // since is the start of the day scopeDays ago in the device's zone. A scopeDays of 0 or less
      // gives 0, which matches every note.
      val since = if (scopeDays > 0) {
        LocalDate.now().minusDays(scopeDays.toLong())
          .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
      } else {
        0L
      }
      val workspace = notes.dao.notes().filter { !it.archived }
      val rows = workspace
        .filter { it.updatedAt >= since && (scopeFolder == null || it.folderId == scopeFolder) }
        .sortedByDescending { it.updatedAt }
      // total counts all matching notes, while the notes array holds at most the scopeListLimit
      // newest.
      val displayed = rows.take(AssistantContext.scopeListLimit(scopeDays, scopeFolder))
      source
        .put("scope", "workspace")
        .put("since", since)
        .put("folderId", scopeFolder ?: JSONObject.NULL)
        .put("notes", JSONArray(displayed.map { JSONObject().put("id", it.id).put("title", it.title).put("updatedAt", it.updatedAt) }))
        .put("total", rows.size)
        .put("workspaceTotal", workspace.size)
        .put(
          "scopeMeaning",
          AssistantContext.scopeMeaning(
            scopeDays,
            scopeFolder != null,
            rows.size,
            displayed.size,
            workspace.size,
          ),
        )
        .put("reread", "Use read_note for full sources and list_notes or search_notes for notes outside this list. Respect the selected date and folder scope.")
    }
    // The thread's own note and ids with no stored note are left out.
    val peers = alsoOpen.filterNot { it == thread.noteId }.mapNotNull { notes.dao.note(it) }
    if (peers.isNotEmpty()) {
      source.put("alsoOpen", org.json.JSONArray(peers.map {
        JSONObject().put("id", it.id).put("title", it.title)
      })).put("alsoOpenHint", "The person has these notes open beside this one. Use read_note to read them.")
    }
    return source
  }

    /*
     * Turns user requests into queued assistant work for a thread. send and continueTurn record a user
     * message and enqueue a "turn" operation, transform enqueues a "transform" over a selected range
     * of a document, and stop cancels running work. Each of these runs its changes inside one
     * store.db.durable block. Operation state is a string moving through pending, sending, waiting,
     * uncertain, retry, stopped and done. Status operations form a per-thread sequence ordered by a
     * "seq" number kept in their payload.
     */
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


    /*
     * Manages assistant operations and chat threads on top of a DAO for records and a store for text
     * blobs referenced by id. Operation results are JSON documents kept in the store. Each change
     * rewrites the JSON, stores it as new text and points the operation's resultRef at it, all inside
     * store.db.durable blocks. Tool calls that need consent move an operation from waiting to pending
     * once every call carries a decision, and per-hunk edit review feeds its assembled text into
     * approve. Threads can also be exported as text and saved as a note once per content state.
     */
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
        val saved = notes.createNote(title, text, captureKey = requestId ?: id())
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

    /*
     * Drains a persisted queue of assistant operations, one caller at a time, in passes bounded at 64.
     * Each pass walks the operations oldest first, re-reads each row and acts only on pending ones,
     * dispatching by kind. Network calls run outside `durable` blocks, and state writes run inside
     * them. A thrown exception turns the row into uncertain, retry or error unless it was stopped
     * meanwhile. Draining ends when the account is inactive, when a pass changes nothing in the
     * snapshot, or after 64 passes.
     */
    /**
     * The `activeAccount` predicate is checked before any work and again before every candidate, so
     * switching accounts mid-drain stops processing at the next candidate.
     */
    // Runs pending operations pass by pass (at most 64) until a pass leaves the queue unchanged.
    fun drain() {
        // Locking on the repository means a second caller blocks until the running drain finishes
        // rather than processing the same rows twice.
        synchronized(this) {
            if (!active()) return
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
                dao.operations().sortedWith(DrainSortComparator()).forEach { candidate ->
                    if (!active()) return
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
                                compact(requireNotNull(dao.thread(candidate.threadId)), candidate.id, forced = true)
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
                                            error = AssistantFailures.failure(error)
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


    /*
     * Runs assistant operations stored through the DAO: recovering sends that were cut off, folding
     * queued steer turns into an active request, and turning a passage-edit instruction into a
     * proposal that waits for a decision. State moves pending, sending, waiting, done, with uncertain,
     * error and stopped as exits, and each write runs inside store.db.durable. transform handles one
     * operation twice: first it asks the remote for the edit, then, once the saved result carries
     * decisions, it applies or rejects it.
     */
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

    /*
     * Replays one queued assistant operation against the remote chat backend, then records the outcome
     * locally. Each operation loads its thread and JSON payload and sends one or two remote mutations.
     * For most kinds it then reads the chat back and compares it with what was requested. Only after
     * that check passes does it write the server's values, a new shadow baseline and the operation's
     * done status in a single `store.db.durable` block. A failure throws before that block runs, so
     * the operation stays queued.
     */
    /**
     * `store` holds payload text by reference and owns the transaction scope, `dao` holds threads,
     * messages, operations and preferences, and `notes` maps local note ids to remote ids.
     */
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
                dao.operation(op.copy(state = "done", payloadRef = store.putText("""{"localOnly":true}""")))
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
                dao.operation(op.copy(state = "done", payloadRef = store.putText(payload.put("turnStatus", applied ?: JSONObject.NULL).toString())))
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
                dao.preference(AssistantPreference("prompts", dao.preference("prompts")?.value ?: checked.toString(), checked.toString()))
                dao.operation(op.copy(state = "done", payloadRef = store.putText(local.toString())))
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
                    val updated = current.copy(remoteId = chat.getString("id"), revision = chat.getLong("revision"), engine = AssistantContext.engine(chat.getString("engine")), updatedAt = chat.getLong("updatedAt"))
                    dao.thread(updated); saveShadow(thread.id, chat)
                    replaceMessages(updated, chat.getJSONArray("messages"), store)
                    dao.operation(op.copy(state = "done", payloadRef = store.putText("""{"remoteChatId":"${chat.getString("id")}"}""")))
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
            val summary = when (op.kind) { "trash", "restore" -> current.copy(archived = !checked.isNull("trashedAt")); "pin" -> current.copy(settings = JSONObject(current.settings).also { if (checked.optLong("pinnedAt") > 0) it.put("pinnedAt", checked.getLong("pinnedAt")) else it.remove("pinnedAt") }.toString()); "config" -> current.copy(engine = checked.getString("engine")); "rename" -> current.copy(title = AssistantContext.chatTitle(checked.getString("title"))); else -> current }.copy(revision = checked.getLong("revision"), updatedAt = checked.getLong("updatedAt"))
            dao.thread(summary); saveShadow(thread.id, checked)
            if (op.kind == "append") {
                val messageId = JSONObject(store.text(op.payloadRef)).optString("messageId")
                // The message is marked synced. Its `operationId` is cleared only when it still
                // points at this operation.
                dao.messages(thread.id).firstOrNull { it.id == messageId }?.let { dao.message(it.copy(metadata = JSONObject(it.metadata).put("synced", true).toString())) }
            }
            if (op.kind == "memory") dao.preference("notes-conflict:${thread.id}")?.let { dao.deletePreference(it.name) }
            // Unlike the other kinds, the original payload stays referenced by the finished
            // operation.
            dao.operation(op.copy(state = "done", payloadRef = op.payloadRef))
        }
    }


    /*
     * Keeps a local assistant database in step with a remote chat service. refreshHistory walks the
     * server's thread lists, upserts each thread, optionally pulls its messages through pullChat, and
     * then stores the custom prompts. pullChat pages through one chat's messages, inserts the ones not
     * yet stored and refreshes the thread shadow and summary. Any thread with a pending non-"turn"
     * operation keeps its local state. The private sync helpers mark an operation done and store its
     * result text through store.putText.
     */
    /**
     * The active callback gates every network pass; when it returns false, check() throws
     * IllegalStateException before or during a sync.
     */

    private fun syncPrompts(
        operation: AssistantOperation,
        prompts: JSONArray,
        result: JSONArray,
    ) {
        // Throws IllegalArgumentException if no "prompts" preference row exists yet, so
        // refreshHistory must have stored one earlier.
        val preference = requireNotNull(dao.preference("prompts"))
        dao.preference(preference.copy(shadow = prompts.toString()))
        dao.operation(operation.copy(state = "done", resultRef = store.putText(result.toString())))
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
        dao.operation(operation.copy(state = "done", resultRef = store.putText(payload.toString())))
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
                resultRef = store.putText("""{"purged":true}"""),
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
        dao.operation(operation.copy(state = "done", resultRef = store.putText(payload.toString())))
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

    /**
     * Stores the messages a server chat came back with that the phone does not hold yet, numbered
     * by their position in the server's list; messages already stored keep their rows.
     */
    private fun replaceMessages(
        thread: AssistantThread,
        messages: JSONArray,
        store: AssistantStore,
    ) {
        for (index in 0 until messages.length()) {
            val remoteMessage = messages.getJSONObject(index)
            val messageId = remoteMessage.getString("id")
            if (dao.message(messageId) != null) continue
            dao.message(
                AssistantMessage(
                    id = messageId,
                    threadId = thread.id,
                    role = remoteMessage.getString("role"),
                    textRef = store.putText(remoteMessage.getString("text")),
                    sequence = index + 1L,
                    operationId = remoteMessage.optString("requestId", messageId),
                    deleted = !remoteMessage.optBoolean("visible", true),
                ),
            )
        }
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
                        textRef = hash,
                        sequence = sequence,
                        operationId = operationId,
                        metadata = toolsJson,
                        deleted = !remoteMessage.optBoolean("visible", true),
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
                                summaryThrough = throughSequence,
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
                                noteId =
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
                                archived = !remoteThread.isNull("trashedAt"),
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
    /**
     * The active predicate is checked before the first request, on every round and in error paths;
     * when it is false, check throws IllegalStateException and the turn aborts.
     */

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
            dao.thread(thread) }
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
                                store.db.durable { storeApprovalWait(ref(current), resume) }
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
                    store.db.durable { storeToolResults(ref(current), resume, payload, done) }
                    if (dao.operation(op.id)?.state == "stopped") return
                }
                // When the executed app actions close the turn, it finishes without another model round.
                val closes = AssistantAppActions.closes(calls, resume.getJSONArray("results"))
                // Calls and decisions are cleared and the step goes up once per batch, so the next
                // round starts fresh.
                resume.remove("calls")
                resume.remove("decisions")
                current = current.copy(step = current.step + 1)
                if (closes) {
                    store.db.durable { completeTurn(ref(thread), ref(current), resume) }
                    return
                }
            }
            // Steering runs only after the first round, when tool results are present.
            if (current.step > 0) steer(thread.id, op.id, resume.getJSONArray("messages"))
            // The state and the thread fingerprint are saved before the request, so a failed
            // request can be retried from here.
            store.db.durable { markSending(ref(current), resume) }
            store.db.durable { countEstimatedTokens(ref(thread), wire, resume) }
            // The reply id is derived from the operation and the round, so a retried round reuses it.
            val stepScope = "${op.id}:round:${current.step}"

            val text = StringBuilder(); val reason = StringBuilder()
            val lastFingerprint = ref(""); val lastSave = Ref.LongRef()
            // The reply message id is fixed by the operation and the round, so partial and final
            // writes of a round update the same message.
            val messageId = UUID.nameUUIDFromBytes("$stepScope:reply".toByteArray()).toString()
            // Saves the streamed text so far as the running message; cancelled marks a round that
            // ended in an error.
            fun persistPartial(cancelled: Boolean) {
                this.persistPartial(text, reason, lastFingerprint, lastSave, messageId, ref(thread), op, force = cancelled)
            }
            val response = try {
                // Each round sends the full system prompt, messages and tool catalog.
                val body = JSONObject().put("operation_id", op.id).put("step_id", "round:${current.step}")
                    .put("request_id", op.id).put("system", wire)
                    .put("messages", withImages(wireMessages(resume.getJSONArray("messages")), payload.getString("messageId")))
                    .put("tools", TOOLS).put("stream", true).put("engine", thread.engine)
                // Streamed events update the text and reason builders.
                remote.agent(body) { handleTurnEvent(it, text, reason, lastFingerprint, lastSave, messageId, ref(thread), op) }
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
            // The state is saved together with the reply message; whether it now holds calls
            // decides if the loop goes on.
            store.db.durable { finishTurn(response, reason, reply, messageId, ref(thread), op, ref(current), resume, message) }
            if (!resume.has("calls")) return
            if (dao.operation(op.id)?.state == "stopped") return
        }
        // Running 64 rounds without finishing throws, and the state saved so far remains.
        throw IllegalStateException("turn_step_limit_preserved")
    }


    /*
     * Persists the state of an assistant conversation turn. It records engine and settings changes on
     * the thread, saves streamed partial replies with throttling, and turns a finished model response
     * into a stored message and an operation state. It also stores tool results and idempotent
     * note-title edits. Threads and operations arrive in Ref holders, and most steps read the stored
     * row back from the DAO and copy it, so the saved row, not the caller's snapshot, is the base of
     * each update. A "stopped" operation state read from the DAO ends streaming and keeps finalization
     * from overwriting that stop.
     */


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
        dao.operation(operationRef.element.copy(state = "waiting", resultRef = store.putText(state.toString())))
        reportTurn(operationRef.element, true, "awaiting_approval")
    }

    private fun storeToolResults(operationRef: Ref.ObjectRef<AssistantOperation>, state: JSONObject, message: JSONObject, result: JSONArray) {
        val stored = dao.operation(operationRef.element.id) ?: operationRef.element
        dao.operation(stored.copy(resultRef = store.putText(state.toString())))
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
        dao.operation(operationRef.element.copy(state = "done", resultRef = store.putText(state.toString())))
        reportTurn(operationRef.element, false, "done")
    }

    private fun markSending(operationRef: Ref.ObjectRef<AssistantOperation>, state: JSONObject) {
        dao.operation(operationRef.element.copy(state = "sending", resultRef = store.putText(state.toString())))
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
                threadId = threadRef.element.id,
                role = "assistant",
                textRef = store.putText(buffer.toString()),
                sequence = existing?.sequence ?: nextSequence(threadRef.element.id),
                operationId = operation.id,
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
                threadId = threadRef.element.id,
                role = "assistant",
                textRef = store.putText(reply),
                sequence = existing?.sequence ?: nextSequence(threadRef.element.id),
                operationId = operation.id,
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
            resultRef = store.putText(state.toString()),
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

    /*
     * Prepares assistant conversation data for the wire and applies the assistant's note edits.
     * Metadata and message builders cap oversized text at fixed character limits, keep an excerpt
     * inline and move the full text to `store.putText` references. `compact` folds older messages into
     * a summary through remote chat calls. It then updates the thread and calls `enqueue` with the
     * memory payload in one durable block. `edit` delivers a note change through `NoteInsertChannel`
     * and records the response under a per-operation sync-state key, so a rerun replays that response.
     */
    /**
     * `active` is checked before every delivery attempt in `edit`, and a false result aborts the edit
     * with `account_changed`.
     */

  /**
   * Builds `promptContext` from the stored record. `source` and `quotes` are added as serialized
   * strings, not nested objects. The original record is kept under `record`.
   */
  private fun wireMetadata(row: AssistantMessage) =
    JSONObject(row.metadata).let { record ->
      JSONObject()
        .put("promptContext", (record.optJSONObject("promptContext") ?: JSONObject()).apply {
          record.optJSONObject("source")?.let { put("body", it.toString()) }
          record.optJSONArray("quotes")?.let { put("attachments", it.toString()) }
          record.optJSONArray("results")?.let { results ->
            put("tools", JSONArray().also {
              // Takes only the last 12 results. With 15 results this reads indices 3 to 14, and
              // with 5 it reads 0 to 4. Each content string is cut to 24,000 characters.
              for (index in maxOf(0, results.length() - 12) until results.length()) {
                it.put(results.getJSONObject(index).let { result ->
                  JSONObject().put("name", result.optString("action")).put("content", result.toString().take(24_000))
                })
              }
            })
          }
        })
        .put("record", record)
    }

  /**
   * Mutates `meta` in place and returns it. Reasoning over 24,000 characters is stored in full and
   * only its first 24,000 characters stay inline.
   */
  private fun boundedMetadata(meta: JSONObject) =
    meta.apply {
      optString("reasoning").takeIf { it.length > 24_000 }?.also { text ->
        put("reasoningRef", store.putText(text))
        put("reasoning", text.take(24_000))
      }
      optJSONArray("quotes")?.let { quotes ->
        if (quotes.toString().length > 24_000) put("quotesRef", store.putText(quotes.toString()))
        val kept = JSONArray()
        for (index in 0 until quotes.length()) {
          // Round-trips each quote through its string form, so the quote objects in the source
          // array are not modified.
          val quote = JSONObject(quotes.getJSONObject(index).toString())
          if (quote.optString("text").length > 24_000) {
            quote.put("ref", store.putText(quote.getString("text"))).put("chars", quote.getString("text").length).put("text", quote.getString("text").take(24_000)).put("excerpt", true)
          }
          // Greedy cap of 48,000 serialized characters. A quote that does not fit is dropped, but
          // a later, smaller one can still be kept.
          if (kept.toString().length + quote.toString().length <= 48_000) kept.put(quote)
        }
        put("quotes", kept)
      }
      optJSONArray("results")?.let { results ->
        val kept = JSONArray()
        // Results older than the last 12 are dropped. An oversized result is reduced to `callId`,
        // `action`, `args` (only if they are 2,000 characters or fewer), a 24,000-character
        // excerpt and a reference to the full text.
        for (index in maxOf(0, results.length() - 12) until results.length()) {
          val result = results.getJSONObject(index)
          if (result.toString().length <= 24_000) kept.put(result) else {
            val small = JSONObject().put("callId", result.optString("callId")).put("action", result.optString("action"))
            result.optJSONObject("args")?.takeIf { it.toString().length <= 2_000 }?.let { small.put("args", it) }
            kept.put(small.put("excerpt", result.toString().take(24_000)).put("ref", store.putText(result.toString())))
          }
        }
        put("results", kept)
      }
    }

  /**
   * `window` defaults to the thread's positive `window` setting, otherwise 32,000. `through`
   * limits which user turns count as submitted.
   */
  fun compact(thread: AssistantThread, operationId: String = id(), window: Long = JSONObject(thread.settings).optLong("window").takeIf { it > 0 } ?: 32_000, through: Long = Long.MAX_VALUE, forced: Boolean = false) {
    val messages = AssistantContext.ordered(dao.messages(thread.id))
    val submitted = messages.filter { it.role == "user" && it.sequence <= through }.map { it.operationId }.toSet()
    // Keeps non-deleted messages up to `through`. It also keeps later non-user messages that
    // belong to an operation whose user turn is within `through`.
    val available = messages.filter { !it.deleted && (it.sequence <= through || it.role != "user" && it.operationId in submitted) }
    // Resumes after the message whose sequence matches `summaryThrough`. If none matches, it
    // starts from the first message and the old summary is still prepended.
    val start = available.indexOfFirst { it.sequence == thread.summaryThrough }.let { if (it >= 0) it + 1 else 0 }
    val pending = available.drop(start)
    // The last 8 messages always stay verbatim, so at least 9 pending messages are needed.
    if (pending.size <= 8) throw IllegalArgumentException("below_threshold")
    // Unless `forced`, the history estimate must reach 70% of the window. For a 32,000 window that
    // is 22,400.
    if (!forced && AssistantContext.estimate(AssistantContext.SYSTEM, AssistantContext.history(store, thread, through), TOOLS) < window * 0.7) throw IllegalArgumentException("below_threshold")
    val folded = pending.dropLast(8)
    val transcript = (listOf(thread.summary) + folded.map { "${it.role}: ${store.text(it.textRef)}\n${summaryMetadata(it.metadata)}" }).filter(String::isNotBlank).joinToString("\n\n")
    // The chunk size is window × 1.8, clamped to 4,000 through 48,000. A window of 32,000 gives
    // 57,600, clamped to 48,000.
    val pieces = transcript.chunked(((window * 4 * 0.45).toInt()).coerceIn(4_000, 48_000))
    // Splits the 7,500-character budget across chunks with a floor of 600. Three chunks get 2,500
    // each, and twenty chunks get 600 each instead of 375.
    val partial = (7_500 / pieces.size).coerceAtLeast(600)
    val parts = pieces.mapIndexed { index, piece -> summarize(operationId, thread, index.toString(), piece, partial) }
    var summary = parts.joinToString("\n\n")
    if (summary.length > 7_500) summary = summarize(operationId, thread, "join", summary, 7_000)
    // Rejects a summary that is blank or not shorter than the transcript it replaces.
    if (summary.isBlank() || summary.length >= transcript.length) throw IllegalStateException("invalid_summary")
    // If the operation was stopped while summarizing, nothing is written.
    if (dao.operation(operationId)?.state == "stopped") return
    val memory = "alrerix-context-v1:" + JSONObject().put("summary", summary).put("through", folded.last().id)
    val memoryBody = JSONObject().put("memory", memory)
    if (memory.length > 9_000) throw IllegalStateException("summary_exceeds_server_contract")
    // Re-reads the thread inside the block so other fields stay current. The stored
    // `summaryThrough` is the sequence that the start lookup matches on the next run.
    store.db.durable {
      dao.thread(requireNotNull(dao.thread(thread.id)).copy(summary = summary, summaryThrough = folded.last().sequence))
      enqueue(thread.id, "memory", memoryBody)
    }
  }

  /**
   * Each chunk and the join step get their own `request_id`, built from the operation id and the
   * key. A `length` finish reason is treated as a failed summary.
   */
  private fun summarize(operationId: String, thread: AssistantThread, key: String, text: String, limit: Int) = remote.api("/v1/assistant/chat", JSONObject().put("request_id", "$operationId-summary-$key").put("system", "Summarize the conversation faithfully. Preserve exact amounts, names, sources, objections, decisions, pending work. No inventions. Keep provenance. Keep the summary within $limit characters. Return only the shorter summary in the user's language.").put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", text))).put("engine", AssistantContext.engine(thread.engine))).also {
    if (it.optString("finish_reason") == "length") throw IllegalStateException("summary_incomplete")
  }.getString("text").trim()

  private fun edit(args: JSONObject, operationId: String): JSONObject {
    val effectId = "assistant-effect:$operationId"
    // A recorded effect means this operation already ran; replay its result.
    notes.dao.syncState(effectId)?.value?.let { return JSONObject(it) }
    val noteId = args.getString("noteId")
    val note = notes.dao.note(noteId) ?: throw IllegalArgumentException("note_unavailable")
    if (note.archived || note.bodyRef == null) throw IllegalStateException("note_unavailable")
    val newTitle = args.optString("title").trim().takeIf { it.isNotEmpty() && it != note.title }
    val full = args.optString("fullContentRef").takeIf { it.isNotBlank() }
    // A non-blank `fullContentRef` takes precedence over the inline `content` argument.
    val content = full?.let(store::text) ?: args.getString("content")
    // `originalText` must be present, though it may be empty.
    val originalText = if (args.has("originalText")) args.optString("originalText") else throw IllegalArgumentException("read_note_first")
    // The unchanged outcome is recorded as well, so a replay returns `unchanged`.
    if (content == originalText && newTitle == null) {
      val unchanged = JSONObject().put("noteId", noteId).put("status", "unchanged")
        .put("note", "The proposal keeps the same text. Nothing changed.")
      notes.db.durable { notes.dao.putSyncState(SyncState(notes.scope, effectId, unchanged.toString())) }
      return unchanged
    }
    val tag = "assistant:$operationId"
    val insertion = NoteInsertion(
      deliveryId = tag,
      noteId = noteId,
      text = content,
      replace = originalText,
      title = newTitle,
    )
    // The editor may still be opening; retry a limited number of times.
    var attempts = 0
    var result: NoteInsertResult? = null
    // `continue` after a successful delivery ends the loop. An `EditorOpening` counts as an
    // attempt, and the twentieth one throws, after at most 19 pauses of 500 ms.
    while (result == null) {
      if (!active()) throw IllegalStateException("account_changed")
      try {
        // The fallback creates a new note tagged with the operation.
        result = NoteInsertChannel.deliver(notes, insertion, { notes.createNote(newTitle ?: note.title, content, captureKey = tag) }, fold = world.fold)
        continue
      } catch (opening: NoteInsertChannel.EditorOpening) {
      }
      attempts++
      if (attempts >= 20) throw IllegalStateException("editor_busy_retry")
      Thread.sleep(500)
    }
    // When the editor applied the text, the new title is set through a separate metadata edit.
    if (newTitle != null && result is NoteInsertResult.InNote && result.viaEditor) {
      notes.editMetadata(noteId, JSONObject().put("title", newTitle))
    }
    // For `NewNote` this reads the newly created note, not the target note.
    val saved = requireNotNull(notes.dao.note(result.noteId))
    val response = JSONObject().put("noteId", saved.id).put("contentHash", saved.contentHash)
      .put("status", if (result is NoteInsertResult.NewNote) "saved_as_new_note" else "saved_on_device")
      .put("viaEditor", result is NoteInsertResult.InNote && result.viaEditor)
    if (result is NoteInsertResult.NewNote) response.put("reason", result.reason)
    notes.db.durable { notes.dao.putSyncState(SyncState(notes.scope, effectId, response.toString())) }
    wake("notes")
    return response
  }

  /**
   * Results over 24,000 characters become a 23,000-character excerpt plus a reference and the full
   * length.
   */
  private fun contextToolResult(result: JSONObject): JSONObject {
    val text = result.toString()
    if (text.length <= 24_000) return result
    return JSONObject()
      .put("excerpt", text.take(23_000))
      .put("ref", store.putText(text))
      .put("chars", text.length)
      .put("reread", "read_tool_result")
  }

  private fun wireMessages(input: JSONArray): JSONArray {
    // Works on a deep copy, so the caller's array is not modified.
    val value = JSONArray(input.toString())
    // Tool results older than the last 12 are replaced by stored references.
    val keptTools = (0 until value.length()).filter { value.getJSONObject(it).optString("role") == "tool" }
    keptTools.dropLast(12).forEach {
      val message = value.getJSONObject(it)
      val raw = message.optString("content")
      message.put("content", JSONObject().put("status", "context_saved").put("ref", store.putText(raw)).put("reread", "read_tool_result").toString())
    }
    for (index in 0 until value.length()) {
      val calls = value.getJSONObject(index).optJSONArray("tool_calls") ?: continue
      for (call in 0 until calls.length()) {
        val function = calls.getJSONObject(call).getJSONObject("function")
        val args = runCatching { JSONObject(function.getString("arguments")) }.getOrNull() ?: continue
        // Strips these argument fields from every tool call and cuts `content` to 24,000
        // characters before the arguments are reserialized.
        listOf("originalText", "originalTitle", "proposedText", "review", "fullContentRef", "_threadId").forEach(args::remove)
        if (args.optString("content").length > 24_000) args.put("content", args.getString("content").take(24_000))
        function.put("arguments", args.toString())
      }
    }
    return value
  }

    /*
     * Carries out the assistant's tool actions. tool() reads the action name and routes it: chat
     * writes run inside a store transaction, reviewed edits and flow writes go to their own handlers,
     * and note writes run inside a notes transaction. All other actions are answered from downloaded
     * notes, chats, attachments and stored text, or from the remote API. Web search results are kept
     * as a receipt under the operation id, so a repeated call with that id reuses the stored result.
     * Some actions call tool() again under the same operation id, for example to read several notes or
     * to build a workspace map.
     */
    /**
     * Every tool call first checks the active lambda, so an inactive repository refuses all actions.
     * dao holds the threads, messages, operations and preferences, while notes holds note rows and
     * bodies.
     */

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
            return actions.flowWrite(action, args, operationId).also { wake() }
        }
        if (action in AssistantActions.READS) {
            // A null read result becomes an IllegalArgumentException rather than an empty reply.
            return requireNotNull(actions.read(action, args))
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


    /*
     * Applies assistant tool calls to chats, notes and folders so that each action takes effect once,
     * and keeps one repository per notes account. The chat and note helpers share a pattern: look up a
     * stored JSON result keyed by the action string and return it if present; otherwise perform the
     * write, add a status field and persist the result so later calls replay it. Navigation calls
     * enqueue an operation and park it as "ui_pending" with the intent text attached. The account
     * entry point builds a repository with its database, remote and platform callbacks, then runs
     * recoverInterrupted once before sharing it.
     */
    // Members declared with the rest of this class and used here:
    //   val WRITES: Set<String> and the companion init block that assigns TOOLS
    //   fun enqueue(threadId: String, kind: String, payload: JSONObject, operationId: String): String
    //   fun open(noteId: String?, title: String, forceNew: Boolean): String
    //   fun rename(threadId: String, requested: String): String
    //   fun trash(threadId: String, ...): String
    //   fun merge(ids: List<String>, title: String): String
    //   fun addMessage(threadId: String, role: String, text: String, kind: String, payload: JSONObject? = null): AssistantMessage
    //   fun recoverInterrupted()
    //   val actions: AssistantActions
  // Shortcut to the store's DAO; the companion helpers reach it through the repository they are
  // given.

  /** Applies a chat write once per operation; runs inside a store transaction. */
  private fun toolLocked(operationId: String, args: JSONObject, action: String): JSONObject =
    chatEffectTool(operationId, this, args, action)

  /** Applies a note, folder, task or card write once per operation; runs inside a notes transaction. */
  private fun toolLocked(operationId: String, action: String, args: JSONObject, noteId: String?): JSONObject =
    noteEffectTool(operationId, this, action, args, noteId)

  /** Parks a navigation intent (open a note, open Export) for the chat screen to carry out. */
  private fun toolLocked(operationId: String, args: JSONObject, intent: JSONObject) =
    navigateTool(this, operationId, args, intent)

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
        val RUNNING = setOf("pending", "sending", "waiting", "uncertain")
        val CHAT_WRITES = setOf("create_chat", "rename_chat", "trash_chat", "save_chat", "merge_chats")
        private val ALWAYS_REVIEWED = setOf("propose_edit", "set_title")
        /**
         * Union of chat writes, always-reviewed proposals, AssistantActions.WRITES and the note
         * and folder creation actions.
         */
        val WRITES = CHAT_WRITES + ALWAYS_REVIEWED + AssistantActions.WRITES +
            setOf("create_note", "create_folder", "duplicate_note", "extract_note")

        /**
         * One function tool, local_action, whose only required parameter is action;
         * additionalProperties false excludes any field not listed.
         */
        val TOOLS: JSONArray = JSONArray("[{\"type\":\"function\",\"function\":{\"name\":\"local_action\",\"description\":\"Read and search downloaded notes, folders, chats, tasks, projects, Flows cards and their activities, tags, versions and relations, inspect turn activity, credits and available schemas, read the capture and transcription jobs of this phone with their state and raw error (list_processes), or search the web through AlreRix with provenance and recency. Create notes, folders, chats, tasks, projects, Flows cards and activities. Update, complete, move, trash or restore tasks and cards. Move, trash or restore notes and folders, rename or move folders, tag notes, save versions and relate notes. Propose note edits with propose_edit (full new text in content, or a range with from and to) and new titles with set_title, which takes only noteId and title and never the content: the person always reviews them with a diff before they apply. Writes require permission and produce verified local receipts awaiting sync. IDs are local projection IDs from list results. Never invent IDs or hashes or claim a remote write. read_app_guide reads the phone app's own manual by topic: how the person does something on Android, where it is, what the app does for them. open_export opens Export of a note (noteId) or a folder (folderId) in front, with its formats, so the person saves or shares the file.\",\"parameters\":{\"type\":\"object\",\"properties\":{\"action\":{\"type\":\"string\",\"enum\":[\"read_note\",\"search_notes\",\"list_notes\",\"list_folders\",\"create_note\",\"propose_edit\",\"set_title\",\"create_folder\",\"duplicate_note\",\"extract_note\",\"list_chats\",\"get_chat\",\"create_chat\",\"rename_chat\",\"trash_chat\",\"save_chat\",\"merge_chats\",\"get_activity\",\"discover_actions\",\"web_search\",\"workspace_map\",\"list_titles\",\"read_notes\",\"search_in_note\",\"list_attachments\",\"read_attachment\",\"open_note\",\"open_export\",\"read_app_guide\",\"get_preferences\",\"read_tool_result\",\"get_usage\",\"list_processes\",\"list_tasks\",\"get_task\",\"list_projects\",\"list_flows\",\"list_cards\",\"get_card\",\"list_tags\",\"list_versions\",\"list_relations\",\"list_trash\",\"create_task\",\"update_task\",\"complete_task\",\"complete_activity\",\"trash_task\",\"restore_task\",\"create_project\",\"create_card\",\"update_card\",\"move_card\",\"trash_card\",\"restore_card\",\"create_activity\",\"move_note\",\"trash_note\",\"restore_note\",\"rename_folder\",\"move_folder\",\"trash_folder\",\"restore_folder\",\"tag_note\",\"untag_note\",\"save_version\",\"relate_notes\",\"unrelate_notes\"]},\"noteId\":{\"type\":\"string\"},\"title\":{\"type\":\"string\"},\"content\":{\"type\":\"string\"},\"query\":{\"type\":\"string\"},\"expectedHash\":{\"type\":\"string\"},\"chatId\":{\"type\":\"string\"},\"parentId\":{\"type\":\"string\"},\"recency\":{\"type\":\"string\"},\"attachmentId\":{\"type\":\"string\"},\"ref\":{\"type\":\"string\"},\"taskId\":{\"type\":\"string\"},\"projectId\":{\"type\":\"string\"},\"cardId\":{\"type\":\"string\"},\"flowId\":{\"type\":\"string\"},\"folderId\":{\"type\":\"string\"},\"targetId\":{\"type\":\"string\"},\"tag\":{\"type\":\"string\"},\"stage\":{\"type\":\"string\"},\"taskType\":{\"type\":\"string\",\"enum\":[\"task\",\"recurring\",\"habit\",\"vice\"],\"description\":\"create_task: task = Do (default), recurring = Repeat, habit = Maintain, vice = Quit\"},\"recurrence\":{\"type\":\"string\",\"enum\":[\"daily\",\"weekly\",\"workdays\",\"monthly\"],\"description\":\"create_task, required for Repeat\"},\"habitTarget\":{\"type\":\"integer\",\"description\":\"create_task, Maintain: times per habitPeriod (default 3)\"},\"habitPeriod\":{\"type\":\"string\",\"enum\":[\"day\",\"week\",\"month\"],\"description\":\"create_task, Maintain (default week)\"},\"viceStartedAt\":{\"type\":\"integer\",\"description\":\"create_task, Quit: epoch ms when the user stopped (default now)\"},\"activityType\":{\"type\":\"string\"},\"priority\":{\"type\":\"string\"},\"status\":{\"type\":\"string\",\"enum\":[\"running\",\"queued\",\"paused\",\"stalled\",\"failed\",\"completed\",\"canceled\"],\"description\":\"list_processes: only the jobs in this state\"},\"offset\":{\"type\":\"integer\"},\"from\":{\"type\":\"integer\"},\"to\":{\"type\":\"integer\"},\"count\":{\"type\":\"integer\"},\"dueAt\":{\"type\":\"integer\"},\"value\":{\"type\":\"number\"},\"chatIds\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"noteIds\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"messages\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"role\":{\"type\":\"string\",\"enum\":[\"user\",\"assistant\"]},\"text\":{\"type\":\"string\"}},\"required\":[\"role\",\"text\"],\"additionalProperties\":false}}},\"required\":[\"action\"],\"additionalProperties\":false}}}]").also {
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

    // Applies a chat tool call once; the stored preference replays the first result.
    private fun chatEffectTool(action: String, repository: AssistantRepository, args: JSONObject, ordinal: String?): JSONObject {
      // The cache key uses only the action string, so a second call with the same action returns
      // the first stored JSON even if its args differ. Example: action "a1" creates chat X, and a
      // later "a1" call returns X's result without calling open again.
      val effectId = "effect:$action"
      repository.dao.preference(effectId)?.value?.let { value ->
        return JSONObject(value)
      }
      // optString yields an empty string when chatId is absent; only the rename, trash and save
      // branches read it.
      val chatId = args.optString("chatId")
      // The branch is chosen by ordinal, while action only keys the cache and tags saved messages.
      // Every branch's result gets status "saved_on_device" before it is stored as a preference.
      return when (ordinal) {
        "create_chat" -> JSONObject().put("chatId", repository.open(args.optString("noteId").takeIf(String::isNotBlank), args.getString("title"), forceNew = true))
        "rename_chat" -> {
          repository.rename(chatId, args.getString("title"))
          // The title is read back after renaming, so the reply carries the stored title, or null
          // when the thread is missing.
          AssistantContext.titleFields(JSONObject().put("chatId", chatId), repository.dao.thread(chatId)?.title)
        }
        "trash_chat" -> {
          repository.trash(chatId)
          // Archived state is read back after trashing; with org.json, putting a null value
          // removes the key instead of storing null.
          JSONObject().put("chatId", chatId).put("archived", repository.dao.thread(chatId)?.archived as Any?)
        }
        "merge_chats" -> JSONObject().put("chatId", repository.merge(args.getJSONArray("chatIds").let { list -> (0 until list.length()).map(list::getString) }, args.getString("title")))
        "save_chat" -> JSONObject().put("chatId", chatId).also { _ ->
          val messages = args.getJSONArray("messages")
          // Messages are added one by one; if a later message fails the role check, the earlier
          // ones are already saved and no result is cached.
          for (index in 0 until messages.length()) {
            val value = messages.getJSONObject(index)
            require(value.getString("role") in listOf("user", "assistant"))
            repository.addMessage(chatId, value.getString("role"), value.getString("text"), action)
          }
        }.put("messageCount", repository.dao.messages(chatId).size)
        else -> error("unsupported_action")
      }.put("status", "saved_on_device").also { repository.dao.preference(AssistantPreference(effectId, it.toString())) }
    }


    // Applies a note or folder tool call once; the stored sync state replays the first result.
    private fun noteEffectTool(action: String, repository: AssistantRepository, ordinal: String?, args: JSONObject, operationId: String?): JSONObject {
      val effectId = "assistant-effect:$action"
      // Note results are replayed from the notes store's sync state, under a different prefix than
      // chat results.
      repository.notes.dao.syncState(effectId)?.value?.let { value -> return JSONObject(value) }
      return when (ordinal) {
        "create_note" -> repository.notes.createNote(
          args.getString("title"), args.getString("content"), captureKey = action
        ).also { note ->
          check(repository.notes.body(requireNotNull(note.bodyRef)) == args.getString("content"))
        }.let { note ->
          JSONObject()
            .put("status", "saved_on_device")
            .put("noteId", note.id)
            .put("contentHash", note.contentHash)
            .put("link", AssistantContext.link("note", note.id, note.title))
        }
        "create_folder" -> repository.notes.createFolder(
          args.getString("title"), args.optString("parentId").takeIf(String::isNotBlank)
        ).also { folder ->
          check(repository.notes.dao.folder(folder.id)?.name == folder.name)
        }.let { folder ->
          JSONObject()
            .put("status", "saved_on_device")
            .put("folderId", folder.id)
            .put("name", folder.name)
            .put("link", AssistantContext.link("folder", folder.id, folder.name))
        }
        "duplicate_note", "extract_note" -> {
          // The source note is looked up by operationId; a null id or a missing note throws before
          // anything is written.
          val source = requireNotNull(repository.notes.dao.note(operationId!!))
          val markdown = repository.notes.body(requireNotNull(source.bodyRef))
          // Duplicating copies the whole body; extracting uses the half-open range from..to.
          // Example: body length 10 with from 2 and to 5 copies characters 2 to 4, while to 11
          // fails the check below.
          val start = if (ordinal == "extract_note") args.getInt("from") else 0
          val end = if (ordinal == "extract_note") args.getInt("to") else markdown.length
          require(start in 0..(markdown.length) && start <= end && end <= markdown.length)
          val note = repository.notes.createNote(
            args.optString("title", source.title),
            markdown.substring(start, end),
            captureKey = action
          )
          // Unlike create_note, this reply carries no link field.
          JSONObject().put("status", "saved_on_device").put("noteId", note.id).put("contentHash", note.contentHash)
        }
        else -> repository.actions.write(ordinal!!, args) ?: throw IllegalArgumentException("unsupported_action")
      }.let { result -> repository.notes.dao.putSyncState(SyncState(repository.notes.scope, effectId, result.toString())); result }
    }


    /**
     * Runs only when no operation exists for this id, so repeated calls with the same id do
     * nothing. It enqueues a "navigate" operation on the thread named by "_threadId", reads it
     * back, then sets it to "ui_pending" with the intent text stored as its result.
     */
    private fun navigateTool(repository: AssistantRepository, operationId: String, args: JSONObject, intent: JSONObject) {
      if (repository.dao.operation(operationId) == null) {
        repository.enqueue(args.getString("_threadId"), "navigate", intent, operationId)
        val operation = requireNotNull(repository.dao.operation(operationId))
        repository.dao.operation(operation.copy(state = "ui_pending", resultRef = repository.store.putText(intent.toString())))
      }
    }

    /**
     * Performs the same idempotent enqueue-and-park steps as navigateTool.
     */
    private fun navigateToolAgain(repository: AssistantRepository, operationId: String, args: JSONObject, intent: JSONObject) {
      if (repository.dao.operation(operationId) == null) {
        repository.enqueue(args.getString("_threadId"), "navigate", intent, operationId)
        val operation = requireNotNull(repository.dao.operation(operationId))
        repository.dao.operation(operation.copy(state = "ui_pending", resultRef = repository.store.putText(intent.toString())))
      }
    }

    /**
     * Wires platform callbacks into AssistantWorld: the flows store (null if opening the flows
     * session throws), journal folding, sync scheduling, assistant jobs, the platform and app
     * label pair, the no-changes string, the recording note, and opening a notes repository by id.
     */
    private fun world(context: Context, notes: LocalNotesStore): AssistantWorld =
      AssistantWorld(
        { runCatching { FlowsRepository.session(context).store }.getOrNull() },
        { JournalFolder.fold(context, notes, it) },
        {
          // Any kind other than "tasks" or "flows" schedules a notes sync.
          when (it) {
            "tasks" -> TasksSyncWorker.schedule(context)
            "flows" -> FlowsSyncWorker.schedule(context)
            else -> NotesSyncWorker.schedule(context)
          }
        },
        { assistantJobs(context, notes) },
        "Android ${Build.VERSION.RELEASE}" to "0.364.0".removeSuffix("-debug"),
        { context.getString(R.string.assistant_no_changes) },
        { MeetingForAssistant.recordingNote(context) },
      ) { id -> NotesRepository.open(context, id) }

    fun opened(): Boolean = sessions.isNotEmpty()

    fun account(context: Context): AssistantRepository {
      val session = NotesRepository.session(context)
      // The builder runs only when no repository exists for this scope key; otherwise the cached
      // one is returned.
      return sessions.computeIfAbsent(session.store.scope.key()) {
        val database = AssistantDatabase.open(context, session.store.scope)
        // The active check is true only while the current notes account scope and capture owner
        // still match the ones captured here; recoverInterrupted runs once, when the repository is
        // built.
        AssistantRepository(
          AssistantStore(database),
          session.store,
          AccountAssistantRemote(context.applicationContext, session.owner),
          world(context.applicationContext, session.store)
        ) { NotesRepository.account(context) == session.store.scope && CaptureRuntime.owner(context) == session.owner }.also { it.recoverInterrupted() }
      }
    }
  }

  data class SavedChat(val noteId: String, val created: Boolean)
}
