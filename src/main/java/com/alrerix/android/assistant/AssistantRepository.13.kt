/*
 * Prepares assistant conversation data for the wire and applies the assistant's note edits.
 * Metadata and message builders cap oversized text at fixed character limits, keep an excerpt
 * inline and move the full text to `store.putText` references. `compact` folds older messages into
 * a summary through remote chat calls. It then updates the thread and calls `enqueue` with the
 * memory payload in one durable block. `edit` delivers a note change through `NoteInsertChannel`
 * and records the response under a per-operation sync-state key, so a rerun replays that response.
 */
package com.alrerix.android.assistant

import com.alrerix.android.editor.NoteInsertChannel
import com.alrerix.android.editor.NoteInsertResult
import com.alrerix.android.editor.NoteInsertion
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.SyncState
import org.json.JSONArray
import org.json.JSONObject

/**
 * `active` is checked before every delivery attempt in `edit`, and a false result aborts the edit
 * with `account_changed`.
 */
class AssistantRepository(
  private val store: AssistantStore,
  private val notes: LocalNotesStore,
  private val remote: AssistantRemote,
  private val world: AssistantWorld,
  private val active: () -> Boolean,
  private val dao: AssistantDao,
) {
  private companion object {
    /**
     * An empty array, so the token estimate in `compact` counts no tool definitions.
     */
    val TOOLS = JSONArray()
  }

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
      transferId = tag,
      targetNoteId = noteId,
      text = content,
      originalText = originalText,
      newTitle = newTitle,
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
        result = NoteInsertChannel.deliver(notes, insertion, { notes.createNote(newTitle ?: note.title, content, tag = tag) }, fold = world.fold)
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
        val args = JSONObject(function.getString("arguments"))
        // Strips these argument fields from every tool call and cuts `content` to 24,000
        // characters before the arguments are reserialized.
        listOf("originalText", "originalTitle", "proposedText", "review", "fullContentRef", "_threadId").forEach(args::remove)
        if (args.optString("content").length > 24_000) args.put("content", args.getString("content").take(24_000))
        function.put("arguments", args.toString())
      }
    }
    return value
  }
}
