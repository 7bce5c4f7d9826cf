/*
 * Keeps one note body's editor journal as a JSON object in memory and mirrored to a file, so edits
 * survive until the row is saved. The editor feeds it through write, either appending numbered
 * transaction steps or compacting them into a snapshot body. recovery hands the stored snapshot
 * and remaining steps back for replay. saved, pending and reload follow the row, and every public
 * member is synchronized on the instance.
 */
package com.alrerix.android.editor

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class EntityBodyJournal(
    override val noteId: String,
    private val title: String,
    private val file: File,
    initialBody: String,
    private val changed: (String) -> Unit,
) : EditorDocument {
    private var state = load(initialBody)

    // A stored journal is reused only if it still matches the row or carries unsaved work.
    private fun load(initialBody: String): JSONObject {
        // An unreadable or unparsable file is handed to EntityJournals.quarantine and treated as
        // absent, so a fresh state is built.
        val loaded = file.takeIf(File::exists)
            ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() ?: null.also {
                EntityJournals.quarantine(null, file) } }
        if (loaded != null && (loaded.optString("base") == initialBody || ownChanges(loaded))) {
            return loaded
        }
        return fresh(initialBody)
    }

    /**
     * base is the row body the journal was opened against. loaded stays null until a compact or
     * save supplies a baseline. throughSeq 0 means the first appended step must carry txSeq 1.
     */
    private fun fresh(body: String) = JSONObject()
        .put("documentId", noteId)
        .put("title", title)
        .put("base", body)
        .put("loaded", JSONObject.NULL)
        .put("text", body)
        .put("revision", 0)
        .put("generation", JSONObject.NULL)
        .put("throughSeq", 0)
        .put("transactions", JSONArray())
        .put("editorDocument", JSONObject.NULL)

    private fun ownChanges(s: JSONObject) = pendingIn(s)

    @get:Synchronized val base: String get() = state.optString("base")
    @get:Synchronized val text: String get() = state.optString("text")

    @Synchronized
    fun hasOwnChanges() = ownChanges(state)

    @Synchronized
    fun hasSteps() = state.getJSONArray("transactions").length() > 0

    /**
     * Identity fields are rewritten before each persist, so a reused file always names this note
     * and title.
     */
    private fun write() {
        state.put("documentId", noteId).put("title", title)
        EntityJournals.writeAtomically(file, state.toString())
    }

    @Synchronized
    fun saved(body: String) {
        state.put("base", body).put("loaded", body)
        // When the row holds the body and no steps or unsaved text remain, the file is dropped.
        // Otherwise it is kept, so pending work still loads next time.
        if (!ownChanges(state)) file.delete() else write()
    }

    @Synchronized
    fun pending(rowText: String) {
        // Records the row text a pending save is based on and persists. Text that differs from
        // loaded then counts as own changes even with no steps.
        state.put("base", rowText).put("loaded", rowText)
        write()
    }

    @Synchronized
    fun reload(body: String) {
        // Discards steps and unsaved text, and removes the file so the next load starts from the
        // row.
        state = fresh(body)
        file.delete()
    }

    @Synchronized
    override fun recovery(): JSONObject {
        // fresh stores JSON null here, which is not a String. replay therefore stays null until a
        // compact stores a nonblank editor document.
        val editorDocument = state.opt("editorDocument") as? String
        val replay = if (editorDocument.isNullOrBlank()) JSONObject.NULL else JSONObject()
            .put("generation", state.get("generation"))
            .put("baseThroughSeq", state.getLong("throughSeq"))
            .put("editorDocument", JSONObject(editorDocument))
            .put("transactions", state.getJSONArray("transactions"))
        return JSONObject()
            .put("documentId", noteId)
            .put("title", title)
            .put("revision", state.getLong("revision"))
            .put("body", state.optString("text"))
            .put("replay", replay)
            .put("delivered", JSONArray())
    }

    // "append" adds one contiguous step; "compact" folds steps up to throughSeq into a snapshot.
    @Synchronized
    override fun write(value: JSONObject): JSONObject {
        require(value.getInt("version") == 1 && value.getString("documentId") == noteId) { "document_or_version" }
        val payload = value.getJSONObject("payload")
        var generation = payload.getString("generation")
        require(generation.length in 1..128)
        // A null generation in state, as in a fresh journal, maps to Kotlin null. The first append
        // therefore fails the generation check, and a compact must come first.
        val previousGeneration = state.optString("generation").takeUnless { state.isNull("generation") }
        val transactions = state.getJSONArray("transactions")
        var revision = state.getLong("revision")
        var visibleText: String? = null
        val seq = if (value.getString("kind") == "append") {
            val txSeq = payload.getLong("txSeq")
            // Steps chain from the last stored txSeq, or from throughSeq when none remain. For
            // example, throughSeq 5 with no steps requires txSeq 6.
            val base = if (transactions.length() > 0) {
                transactions.getJSONObject(transactions.length() - 1).getLong("txSeq")
            } else state.getLong("throughSeq")
            check(generation == previousGeneration && txSeq == base + 1) { "non_contiguous_step" }
            check(value.getLong("revision") == revision) { "stale_revision" }
            transactions.put(JSONObject()
                .put("generation", generation)
                .put("txSeq", txSeq)
                .put("steps", payload.getJSONArray("steps")))
            revision += 1
            state.put("revision", revision)
            txSeq
        } else {
            check(value.getString("kind") == "compact") { "kind" }
            val throughSeq = payload.getLong("throughSeq")
            val body = payload.getString("body")
            // Accepts the editor document either as a JSON string or as an object, storing it as a
            // string either way. It is empty when neither is present.
            val editorDocument = payload.optString("editorDocumentJson").ifEmpty {
                payload.optJSONObject("editorDocument")?.toString().orEmpty()
            }
            // In the same generation, steps the snapshot covers (txSeq ≤ throughSeq) are dropped
            // and revision is unchanged: steps 6, 7, 8 compacted through 7 keep only 8. A new
            // generation must match the revision, bumps it and discards all steps.
            val kept = if (generation == previousGeneration) {
                JSONArray().also { out -> (0 until transactions.length()).map(transactions::getJSONObject)
                    .filter { it.getLong("txSeq") > throughSeq }.forEach(out::put) }
            } else {
                check(value.getLong("revision") == revision) { "stale_revision" }
                revision += 1
                state.put("revision", revision).put("transactions", JSONArray())
                JSONArray()
            }
            // The first compact, with no loaded baseline and no steps before this call, sets that
            // baseline silently. Later compacts whose body differs from text are reported through
            // changed.
            if (state.isNull("loaded") && transactions.length() == 0) state.put("loaded", body)
            else if (body != state.optString("text")) visibleText = body
            state.put("text", body)
                .put("generation", generation)
                .put("throughSeq", throughSeq)
                .put("editorDocument", editorDocument)
            state.put("transactions", kept)
            throughSeq
        }
        // changed runs only after the state is persisted, and still under the instance lock.
        write()
        visibleText?.let(changed)
        return JSONObject()
            .put("ok", true)
            .put("revision", state.getLong("revision"))
            .put("generation", generation)
            .put("txSeq", seq)
    }

    companion object {
        /**
         * Own changes mean unreplayed steps, or a text that differs from the loaded baseline. A
         * null loaded alone never counts.
         */
        fun pendingIn(s: JSONObject) =
            (s.optJSONArray("transactions")?.length() ?: 0) > 0 ||
                (!s.isNull("loaded") && s.optString("text") != s.optString("loaded"))
    }
}
