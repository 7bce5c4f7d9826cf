/*
 * Keeps one account's local notes in step with sync: it stamps sync bases, parks and adopts remote
 * versions, turns conflicting editor content into resolution entries, tracks which notes editors
 * hold, and serves prefix full-text search. Every read and write goes through the dao, and each
 * write carries the store's scope. Edits that must land together run inside db.durable. Sequence
 * numbers come from nextSequence, so outbox operations and editor transactions share one ordering
 * per note. The open-editor counts live in the companion, so every store instance shares them.
 */
package com.alrerix.android.local

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class LocalNotesStore(
    private val db: NotesDatabase,
    private val scope: AccountScope,
    private val dao: NotesDao,
    private val deviceId: String,
) {
    // One past the larger of the note's sequence and the highest recorded editor transaction.
    internal fun nextSequence(id: String, note: NoteRow?): Long =
        maxOf(note?.sequence ?: 0L, dao.maxTransactionSequence(id) ?: 0L) + 1L

    // Pending note operations that were not resolved locally.
    internal fun unconfirmed(id: String) =
        dao.pendingFor(id).filter { it.entityType == "note" && it.lastError != "resolved_locally" }
    /**
     * Checks editor steps first, so the outbox query runs only when no editor step is pending.
     */
    internal fun hasLocalChanges(id: String) = editorStepsPending(id) || unconfirmed(id).isNotEmpty()

    /**
     * Returns the stamp that recordBase wrote under the same key, or null if none was ever
     * recorded.
     */
    internal fun baseRevision(type: String, id: String) =
        dao.syncState("syncBase:$type:$id")?.let { JSONObject(it.value) }

    internal fun recordBase(type: String, id: String, row: JSONObject) {
        // A row with neither revision field leaves any earlier stamp in place.
        if (!row.has("revision") && !row.has("lifecycleRevision")) return
        val key = "syncBase:$type:$id"
        // optLong stores a missing field as 0, so {"revision":7} is stamped as revision 7 and
        // lifecycleRevision 0.
        val stamp = JSONObject()
            .put("revision", row.optLong("revision"))
            .put("lifecycleRevision", row.optLong("lifecycleRevision"))
        dao.putSyncState(SyncState(scope, key, stamp.toString()))
    }

    /**
     * A blank stored value counts as nothing waiting.
     */
    fun remoteWaiting(id: String) =
        dao.syncState("remoteWaiting:$id")?.value?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }

    // Accepts the waiting remote version when there are no local changes; otherwise
    // the wait is cleared and an unsent content edit becomes a conflict. Without a
    // body to adopt the wait is cleared as well.
    fun adoptRemote(id: String): Boolean = db.durable {
        val shadow = dao.shadow("note", id)
        val note = dao.note(id)
        val parked = remoteWaiting(id)
        // With no body to adopt, the wait is dropped; the result is true only when a shadow exists
        // and the note already uses the shadow's body reference.
        if (shadow?.bodyRef == null || note == null || parked == null) {
            dao.deleteSyncState("remoteWaiting:$id")
            return@durable shadow != null && note?.bodyRef == shadow.bodyRef
        }
        // The shadow's hash travels inside the metadata handed to acceptRemote.
        val metadata = JSONObject(shadow.metadata).put("contentHash", shadow.contentHash)
        val body = body(shadow.bodyRef)
        if (!hasLocalChanges(id)) {
            acceptRemote(metadata, body, false)
            return@durable true
        }
        dao.deleteSyncState("remoteWaiting:$id")
        val unsentEdit = unsentUpdate(note)
        // Only an unsent edit that changed content, on a note with no open conflict, becomes a
        // conflict; a title-only edit is left alone and false is still returned.
        if (unsentEdit != null && dao.conflict(id) == null &&
            JSONObject(unsentEdit.payload).optBoolean("contentChanged")
        ) {
            markConflict(unsentEdit, metadata, body)
        }
        false
    }

    // Records the editor's content as a content conflict against the note's current
    // body: an outbox operation, an editor transaction, a conflict entry and the
    // updated note row, all in one transaction.
    internal fun editorConflict(
        id: String,
        title: String,
        content: String,
        base: EditorBase,
    ): NoteRow = db.durable {
        // Throws when the note or its body reference is missing.
        val note = requireNotNull(dao.note(id))
        val existing = putBody(content)
        val bodyRef = requireNotNull(note.bodyRef)
        // If the editor content resolves to the body the note already has, nothing is recorded and
        // the note comes back unchanged.
        if (existing == bodyRef) return@durable note
        val sequence = nextSequence(id, note)
        val opId = UUID.randomUUID().toString()
        // The title is sent only when it is non-blank and differs from the note's title.
        val payload = JSONObject().put("contentChanged", true)
            .apply { if (title.isNotBlank() && title != note.title) put("title", title) }.toString()
        dao.putOperation(OutboxOperation(scope, opId, "note", id, "update", sequence, payload, existing,
            contentHash = base.contentHash, baseContentHashes = "[]",
            saveSessionId = base.saveSessionId, deviceId = deviceId, state = "needs_resolution",
            0, 0L, null, null, "content"))
        dao.putTransaction(EditorTransaction(scope, id, sequence, base.generation, existing,
            title, opId))
        // A blank editor title falls back to the note's title; the remote side records the note's
        // current title, hash and metadata.
        val folder = title.ifBlank { note.title }
        dao.putConflict(NoteConflict(scope, opId, id, existing, bodyRef,
            contentHash = base.contentHash, title = folder, remoteTitle = note.title,
            remoteContentHash = note.contentHash, remoteMetadata = JSONObject(note.metadata).toString(),
            sequence = sequence, "content"))
        // The note now points at the editor's body and stays pending until the conflict is
        // resolved.
        val row = note.copy(
            bodyRef = existing,
            localBodyRef = existing,
            preview = BodyCodec.preview(content),
            metadata = JSONObject(note.metadata).put("listing", BodyCodec.listing(content)).toString(),
            updatedAt = System.currentTimeMillis(),
            sequence = sequence,
            pendingOperationId = opId,
            pendingState = "needs_resolution",
        )
        dao.putNote(row)
        index(row, content)
        row
    }

    /**
     * Counts only format-2 steps from the base's engine generation past engineThroughSeq: with
     * throughSeq 10, steps 9 and 11 give true because of 11.
     */
    internal fun editorStepsPending(id: String): Boolean {
        val base = dao.base(id) ?: return false
        val generation = base.engineGeneration ?: return false
        return dao.transactions(id).any {
            it.formatVersion == 2 && it.engineGeneration == generation &&
                (it.engineSeq ?: 0L) > base.engineThroughSeq
        }
    }
    // A note is held while an editor has it open or unsent editor steps remain.
    internal fun editorHolds(id: String) =
        (openInEditor[id] ?: 0) > 0 || editorStepsPending(id)
    internal fun index(note: NoteRow, content: String) {
        // Deleting first keeps a single search row per note.
        dao.deleteSearch(note.id)
        // Inline base64 data is removed before tags, and both are replaced by spaces so that
        // neighbouring words stay apart.
        dao.putSearch(NoteSearchRow(note.id, note.title, INLINE_DATA.replace(content, " ").replace(Regex("<[^>]*>"), " ")))
    }

    // Builds a prefix-match query from up to 20 word terms; titlesOnly limits it to
    // the title column. Returns null when the text has no terms.
    private fun ftsQuery(text: String, titlesOnly: Boolean): String? {
        // "re-sync notes" yields re, sync and notes, giving "re*" "sync*" "notes*" or title:re*
        // title:sync* title:notes*.
        val terms = Regex("[\\p{L}\\p{N}_]+").findAll(text).map { it.value }.take(20).toList()
        if (terms.isEmpty()) return null
        return terms.joinToString(" ") { term ->
            if (titlesOnly) "title:${term}*" else "\"$term*\""
        }
    }

    /**
     * Returns 0 without querying when the text has no terms.
     */
    fun searchCount(text: String, titlesOnly: Boolean): Int =
        ftsQuery(text, titlesOnly)?.let { dao.searchCount(it) } ?: 0

    fun search(text: String, titlesOnly: Boolean = false, limit: Int = 200): List<NoteSearchHit> {
        val query = ftsQuery(text, titlesOnly) ?: return emptyList()
        // A zero or negative limit is raised to 1.
        return dao.search(query, limit.coerceAtLeast(1))
    }
    fun recordState(name: String, value: String) = db.durable { dao.putSyncState(SyncState(scope, name, value)) }

    companion object {
        /**
         * Keyed only by note id and shared across all stores and accounts.
         */
        val openInEditor = ConcurrentHashMap<String, Int>()
        private val INLINE_DATA = Regex("data:[\\w.+-]+/[\\w.+-]+(?:;[\\w.+=-]+)*;base64,[A-Za-z0-9+/=]*", RegexOption.IGNORE_CASE)
        val OTHER_TYPES = setOf("folder", "editor_relation", "editor_tag", "editor_preferences")
        /**
         * Counts nested opens, so each one needs a matching editorClosed.
         */
        fun editorOpened(id: String) { openInEditor.merge(id, 1, Int::plus) }

        // Drops the entry once the last editor closes.
        fun editorClosed(id: String) { openInEditor.computeIfPresent(id) { _, n -> (n - 1).takeIf { it > 0 } } }
        /**
         * A retry_wait with error "timeout" waits for the person at attempt 5 but not at attempt
         * 4; "offline" never does, and resolved_locally excludes every state.
         */
        val STOPPED = setOf("rejected_preserved", "permission_denied")
        // A retry_wait that is not merely offline waits for the person after five attempts.
        fun waitsForPerson(op: OutboxOperation) =
            op.lastError != "resolved_locally" && (op.state == "needs_resolution" ||
                op.state in STOPPED || (op.state == "retry_wait" && op.lastError != "offline" && op.attempt >= 5))
    }
}
