/*
 * Records changes to an assistant thread inside store.db.durable: attachments, engine and
 * permission settings, saved prompts, the context note and purge. Each write goes through
 * AssistantDao, and most then pass a kind and a JSON payload to enqueue. Attachment bodies go into
 * the store through putText, and only their reference travels in the chip that is appended to the
 * thread's draft. Prompt writes keep the synced shadow and a base so that a conflicting edit can
 * be told apart, and unsent prompt operations are folded into one. withImages later turns stored
 * image references back into vision parts for a request.
 */
package com.alrerix.android.assistant

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances are made only from code inside this class.
 */
class AssistantRepository private constructor(private val dao: AssistantDao, private val store: AssistantStore) {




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

}
