/*
 * Pure helpers that shape what the assistant sends and shows: the system text, the wire history of
 * a thread, the note source of a turn, engine choice from the server's model catalog, titles,
 * memory, links and the token estimate. Nothing here writes; the repository owns every change.
 * The catalog is the JSON object of /v1/assistant/models, keyed by engine ("normal", "deep"), each
 * entry carrying "available", "contextWindow" and "vision".
 */
package com.alrerix.android.assistant

import com.alrerix.android.graph.GraphViewFormat
import org.json.JSONArray
import org.json.JSONObject

object AssistantContext {
    /** Engines in the order they are offered; the first is the fallback. */
    private val ENGINES = listOf("normal", "deep")

    /** Longest chat title kept, as the first request's auto-title. */
    private const val TITLE_LIMIT = 120

    /** Server contract for the chat memory field. */
    private const val MEMORY_LIMIT = 9_000

    /** Note text sent inline with a turn when the catalog gives no window. */
    private const val SOURCE_CHARS = 48_000

    /** Characters of a long note kept in a metadata-only excerpt. */
    private const val EXCERPT_CHARS = 6_000

    /** Results whose status means the write did not change anything. */
    private val UNCHANGED = setOf(
        "rejected", "read_only", "error", "unchanged", "meeting_recording", "export_after_meeting",
    )

    /** Marks a reasoning block that the person never sees. */
    private val HIDDEN = Regex("<think>[\\s\\S]*?(</think>|$)")

    /** Instructions about other items than the open note, answered from its metadata only. */
    private val WORKSPACE_ASK = Regex(
        "\\b(search|find|list|busca|buscar|encuentra|lista|listar|create|crea|crear|task|tasks|tarea|tareas|" +
            "folder|folders|carpeta|carpetas|card|cards|tarjeta|tarjetas|flow|flows|flujo|flujos|project|proyecto)\\b",
        RegexOption.IGNORE_CASE,
    )

    val SYSTEM: String = listOf(
        "You are the assistant inside Alrerix, a notes app with tasks, flows and a graph. Answer in the language the person writes in.",
        "Work only from the person's downloaded notes, chats, tasks and flows, which you reach through the local_action tool, and from web_search when they ask about the world.",
        "Read before you write: use read_note for a note's text and its hash, and never invent ids, hashes, links or results.",
        "Every write is a local receipt on this phone awaiting sync; say so plainly and never claim that a remote write happened.",
        "Note edits go through propose_edit and titles through set_title: the person reviews a diff before they apply.",
        "When a tool answers with an error, read its hint, correct the call once, and otherwise tell the person what failed.",
        "Link notes and folders you mention with the links the tools return. Keep answers short and concrete.",
    ).joinToString("\n")

    /** Known engine name for any stored or received value; unknown values fall back to normal. */
    fun engine(value: String?): String = value?.takeIf { it in ENGINES } ?: ENGINES.first()

    /**
     * Engines the catalog offers. An entry counts unless it says "available": false; a missing
     * catalog offers only the fallback engine.
     */
    fun visibleEngines(catalog: JSONObject?): List<String> {
        if (catalog == null) return listOf(ENGINES.first())
        return ENGINES.filter { name -> catalog.optJSONObject(name)?.optBoolean("available", true) == true }
            .ifEmpty { listOf(ENGINES.first()) }
    }

    /** The asked engine when the catalog offers it, else the first engine it offers. */
    fun usable(engine: String, models: JSONObject): String =
        visibleEngines(models).let { visible -> engine(engine).takeIf { it in visible } ?: visible.first() }

    /** The engine's context window in tokens, or null when the catalog gives none. */
    fun window(models: JSONObject, engine: String): Long? =
        models.optJSONObject(engine(engine))?.optLong("contextWindow")?.takeIf { it > 0 }

    /**
     * Records a tier notice under "tierMoved" when the thread's engine had to change; the notice
     * holds both engines so the chat can say which one now answers.
     */
    fun moved(settings: JSONObject, from: String, to: String, models: JSONObject): JSONObject {
        if (engine(from) == engine(to)) return settings
        return settings.put(
            "tierMoved",
            JSONObject().put("from", engine(from)).put("to", engine(to))
                .put("available", JSONArray(visibleEngines(models))),
        )
    }

    /** Messages in conversation order: by sequence, ties kept in stored order. */
    fun ordered(messages: List<AssistantMessage>): List<AssistantMessage> = messages.sortedBy { it.sequence }

    /** The text the person sees of an assistant reply: hidden reasoning blocks removed. */
    fun visible(raw: String): String = raw.replace(HIDDEN, "").trim()

    /** A chat title on one line, trimmed and cut to 120 characters. */
    fun chatTitle(text: String): String = text.replace(Regex("\\s+"), " ").trim().take(TITLE_LIMIT)

    /** The memory text as the server keeps it: trimmed and within its contract. */
    fun chatMemory(text: String): String = text.trim().take(MEMORY_LIMIT)

    fun isUntitled(title: String?): Boolean = title.isNullOrBlank()

    /** The title to show, or the untitled label for a blank one. */
    fun shownTitle(title: String?, untitled: String): String =
        title?.takeUnless(::isUntitled)?.let(::chatTitle) ?: untitled

    /** Adds "title" (JSON null for an untitled chat) to the given object. */
    fun titleFields(target: JSONObject, title: String?): JSONObject =
        target.put("title", title?.takeUnless(::isUntitled) ?: JSONObject.NULL)
            .put("untitled", isUntitled(title))

    /** Pin time from a thread's settings JSON; 0 when unpinned or unreadable. */
    fun pinnedAt(settings: String): Long =
        runCatching { JSONObject(settings).optLong("pinnedAt") }.getOrDefault(0L)

    /** A Markdown link the chat opens in the app, e.g. [Plan](alrerix://ref/v1/note/abc). */
    fun link(kind: String, id: String, title: String): String {
        val label = title.ifBlank { id }.replace(Regex("[\r\n]+"), " ")
            .replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]")
        return "[$label](alrerix://ref/v1/$kind/${GraphViewFormat.encodeComponent(id)})"
    }

    /** True when the instruction asks about other items, so the open note goes as metadata only. */
    fun onlyNoteMetadata(instruction: String): Boolean = WORKSPACE_ASK.containsMatchIn(instruction)

    /**
     * The open note as a turn source. The text is cut to what fits about half of the model window
     * (four characters a token); the selection always goes whole.
     */
    fun source(noteId: String?, title: String, body: String, selection: String, window: Long?): JSONObject {
        val limit = window?.let { (it * 2).coerceIn(4_000L, 400_000L).toInt() } ?: SOURCE_CHARS
        return JSONObject()
            .put("id", noteId ?: JSONObject.NULL)
            .put("title", title)
            .put("text", body.take(limit))
            .put("chars", body.length)
            .put("truncated", body.length > limit)
            .put("selection", selection)
    }

    /** The open note as metadata and a short excerpt, with the way to read the rest. */
    fun excerpt(noteId: String, title: String, body: String): JSONObject = JSONObject()
        .put("id", noteId)
        .put("title", title)
        .put("excerpt", body.take(EXCERPT_CHARS))
        .put("chars", body.length)
        .put("reread", "Use read_note with this id for the full text.")

    /** How many notes a workspace turn lists: more when a date or folder scope narrows them. */
    fun scopeListLimit(scopeDays: Int, scopeFolder: String?): Int =
        if (scopeDays > 0 || scopeFolder != null) 100 else 40

    /** One sentence telling the model what the listed notes stand for. */
    fun scopeMeaning(scopeDays: Int, folder: Boolean, matching: Int, listed: Int, workspace: Int): String {
        val scope = buildList {
            if (scopeDays > 0) add("updated in the last $scopeDays days")
            if (folder) add("in the selected folder")
        }.joinToString(" and ").ifEmpty { "in the whole workspace" }
        return "The person asks about the notes $scope: $matching of $workspace downloaded notes match, " +
            "and the $listed most recently updated are listed here."
    }

    /**
     * The wire history of a thread up to the user message with sequence [through]: the stored
     * summary first, then the messages after summaryThrough. A message whose operation has
     * replayed rounds is sent as those rounds, so a continued turn keeps its tool calls. The
     * newest user message carries its note source and quotes.
     */
    fun history(
        store: AssistantStore,
        thread: AssistantThread,
        through: Long = Long.MAX_VALUE,
        replayed: Map<String, JSONArray> = emptyMap(),
    ): JSONArray {
        val out = JSONArray()
        if (thread.summary.isNotBlank()) {
            out.put(JSONObject().put("role", "user").put("content", "Summary of the earlier conversation:\n\n${thread.summary}"))
            out.put(JSONObject().put("role", "assistant").put("content", "Understood."))
        }
        val messages = ordered(store.dao.messages(thread.id))
        val submitted = messages.filter { it.role == "user" && it.sequence <= through }.map { it.operationId }.toSet()
        val kept = messages.filter {
            !it.deleted && it.sequence > thread.summaryThrough &&
                (it.sequence <= through || (it.role != "user" && it.operationId in submitted))
        }
        val lastUser = kept.lastOrNull { it.role == "user" }?.id
        val used = mutableSetOf<String>()
        for (message in kept) {
            val rounds = replayed[message.operationId]
            if (rounds != null && message.role == "assistant") {
                if (used.add(message.operationId)) for (i in 0 until rounds.length()) out.put(rounds.get(i))
                continue
            }
            var text = store.text(message.textRef)
            if (message.role == "assistant") text = visible(text)
            if (message.id == lastUser) {
                val meta = runCatching { JSONObject(message.metadata) }.getOrNull()
                val context = JSONObject()
                meta?.opt("source")?.let { context.put("source", it) }
                meta?.optJSONArray("quotes")?.takeIf { it.length() > 0 }?.let { context.put("attachments", it) }
                meta?.optJSONObject("meeting")?.let { context.put("meeting", it) }
                if (context.length() > 0) text += "\n\nContext of this request:\n$context"
            }
            if (text.isBlank()) continue
            out.put(JSONObject().put("role", if (message.role == "assistant") "assistant" else "user").put("content", text))
        }
        return out
    }

    /**
     * The rounds a turn added after its request: the assistant messages with tool calls, the tool
     * results and the final answer that follow the last person message.
     */
    fun rounds(messages: JSONArray): JSONArray {
        var start = 0
        for (i in 0 until messages.length()) {
            if (messages.optJSONObject(i)?.optString("role") == "user") start = i + 1
        }
        return JSONArray().also { out ->
            for (i in start until messages.length()) {
                val item = messages.optJSONObject(i) ?: continue
                if (item.optString("role") in setOf("assistant", "tool")) out.put(item)
            }
        }
    }

    /** Token estimate of a request: four characters a token over the system, messages and tools. */
    fun estimate(system: String, messages: JSONArray, tools: JSONArray): Long =
        (system.length + messages.toString().length + tools.toString().length) / 4L

    /**
     * True when the turn tried at least one write and none of them changed anything, e.g. all
     * were rejected or read-only.
     */
    fun changedNothing(results: JSONArray, writes: Set<String>): Boolean {
        val attempts = (0 until results.length()).mapNotNull { results.optJSONObject(it) }
            .filter { it.optString("action") in writes }
        if (attempts.isEmpty()) return false
        return attempts.none { record ->
            val status = record.optJSONObject("result")?.optString("status").orEmpty()
            status.isNotEmpty() && status !in UNCHANGED
        }
    }

    /** Adds the no-changes line as its own paragraph, once. */
    fun withNoChangesLine(reply: String, line: String): String = when {
        line.isBlank() || reply.contains(line) -> reply
        reply.isBlank() -> line
        else -> reply.trimEnd() + "\n\n" + line
    }
}
