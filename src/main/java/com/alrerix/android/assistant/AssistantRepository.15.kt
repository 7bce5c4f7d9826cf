/*
 * Applies assistant tool calls to chats, notes and folders so that each action takes effect once,
 * and keeps one repository per notes account. The chat and note helpers share a pattern: look up a
 * stored JSON result keyed by the action string and return it if present; otherwise perform the
 * write, add a status field and persist the result so later calls replay it. Navigation calls
 * enqueue an operation and park it as "ui_pending" with the intent text attached. The account
 * entry point builds a repository with its database, remote and platform callbacks, then runs
 * recoverInterrupted once before sharing it.
 */
package com.alrerix.android.assistant

import android.content.Context
import android.os.Build
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.editor.JournalFolder
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.flows.FlowsSyncWorker
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.SyncState
import com.alrerix.android.meeting.MeetingForAssistant
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.ui.assistantJobs
import com.alrerix.android.work.NotesSyncWorker
import com.alrerix.android.work.TasksSyncWorker
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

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
class AssistantRepository(
  val store: AssistantStore,
  private val notes: LocalNotesStore,
  private val remote: AssistantRemote,
  private val world: AssistantWorld,
  private val active: () -> Boolean = { true }
) {
  // Shortcut to the store's DAO; the companion helpers reach it through the repository they are
  // given.
  private val dao: AssistantDao = store.dao

  companion object {
    val RUNNING = setOf("pending", "sending", "waiting", "uncertain")
    val CHAT_WRITES = setOf("create_chat", "rename_chat", "trash_chat", "save_chat", "merge_chats")
    val ALWAYS_REVIEWED = setOf(
      "propose_edit",
      "set_title",
    )
    val TOOLS: JSONArray
    /**
     * One repository per account scope key; ConcurrentHashMap.computeIfAbsent runs the builder at
     * most once per key even with concurrent callers.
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
          args.getString("title"), args.getString("content"), null, null, action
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
            null,
            null,
            action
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
        repository.dao.operation(operation.copy(status = "ui_pending", resultRef = repository.store.putText(intent.toString())))
      }
    }

    /**
     * Performs the same idempotent enqueue-and-park steps as navigateTool.
     */
    private fun navigateToolAgain(repository: AssistantRepository, operationId: String, args: JSONObject, intent: JSONObject) {
      if (repository.dao.operation(operationId) == null) {
        repository.enqueue(args.getString("_threadId"), "navigate", intent, operationId)
        val operation = requireNotNull(repository.dao.operation(operationId))
        repository.dao.operation(operation.copy(status = "ui_pending", resultRef = repository.store.putText(intent.toString())))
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
