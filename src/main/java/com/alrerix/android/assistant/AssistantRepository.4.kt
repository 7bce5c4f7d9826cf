/*
 * Applies user actions on assistant threads and messages to local rows through dao, and records
 * each change by enqueuing an operation of a named kind with a JSON payload for the thread. Every
 * public method runs its body inside store.db.durable, so the reads, writes and enqueue calls of
 * one action happen in one block. Thread settings are a JSON string that the methods parse, change
 * one key in, and write back with thread.copy. In branch and merge, each copied message gets new
 * ids and its own "append" enqueue. turnSource builds the JSON description of a turn's source,
 * which is a meeting, a note or a workspace scope.
 */
package com.alrerix.android.assistant

import com.alrerix.android.local.LocalNotesStore
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class AssistantRepository(
  private val store: AssistantStore,
  private val notes: LocalNotesStore,
  private val dao: AssistantDao,
) {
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
    dao.operation(operation.copy(status = "done", payloadRef = store.putText(payload)))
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
    dao.thread(thread.copy(trashed = trash))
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
      contentRef = store.putText(text),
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
}
