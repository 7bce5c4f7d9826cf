/*
 * Records one note's editor-engine journal in the local store. write takes an append of engine
 * steps or a compaction snapshot, checks it against the stored base row's revision, engine
 * generation and sequence, and updates the note, base and transactions inside one durable block.
 * recovery builds what a client needs to resume: a body, the base's engine document and the
 * journaled steps after its throughSeq. discardEngine keeps any uncompacted typing as a labeled
 * version, then clears the engine state. The base row and the canonical sync-state key are state
 * shared by all three, and write and discardEngine synchronize on this instance.
 */
package com.alrerix.android.editor

import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.EditorBase
import com.alrerix.android.local.EditorTransaction
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.SyncState
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EditorJournal(val store: LocalNotesStore, override val noteId: String) : EditorDocument {
    private val dao = store.dao

    private fun putBody(value: String): String = store.putBody(value)

    @Synchronized
    override fun write(value: JSONObject): JSONObject =
        store.db.durable {
            // Only version 1 requests addressed to this note are accepted, and a mismatch throws
            // before anything is read or written.
            check(value.getInt("version") == 1 && value.getString("documentId") == noteId) { "document_or_version" }
            val note = requireNotNull(dao.note(noteId)) { "note_unavailable" }
            check(note.scope == store.scope && !note.archived) { "note_unavailable" }
            // When no base exists, one is created from the note's current body with generation 1
            // and a random id; this requires the note to have a bodyRef.
            val base = dao.base(noteId) ?: EditorBase(store.scope, noteId, 1, requireNotNull(note.bodyRef), note.title, note.contentHash ?: note.bodyRef, UUID.randomUUID().toString()).also { dao.putBase(it) }
            val payload = value.getJSONObject("payload")
            val generation = payload.getString("generation")
            require(generation.length in 1..128)
            val append = value.getString("kind") == "append"
            // A compaction of the current generation may not be ahead of the stored revision; everything else must match it.
            val exact = if (append || generation != base.engineGeneration) value.getLong("revision") == base.engineRevision else value.getLong("revision") <= base.engineRevision
            check(exact) { "stale_revision" }
            // This is the seq of the last stored transaction in this generation, falling back to
            // the base's compacted point; with throughSeq 10 and no steps, the next append must be
            // txSeq 11.
            val last = dao.transactions(noteId).lastOrNull { it.engineGeneration == generation }?.engineSeq ?: base.engineThroughSeq
            // Only a compaction of the current generation keeps the revision; every other accepted
            // write moves it from 5 to 6.
            val nextRevision = base.engineRevision + if (append || generation != base.engineGeneration) 1 else 0
            val sequence: Long
            if (append) {
                // The limit applies to the whole request's UTF-8 bytes, not just the steps.
                check(value.toString().toByteArray(Charsets.UTF_8).size <= 131072) { "step_too_large" }
                val txSeq = payload.getLong("txSeq")
                // The comparison as Double rejects a fractional value such as 3.5, which getLong
                // would truncate, and appends are only allowed in the base's generation at exactly
                // last + 1.
                check(txSeq.toDouble() == payload.getDouble("txSeq") && generation == base.engineGeneration && txSeq == last + 1) { "non_contiguous_step" }
                val steps = payload.getJSONArray("steps")
                require(steps.length() in 1..1024 && (0 until steps.length()).all { steps.getJSONObject(it).getString("stepType").isNotBlank() })
                val stepsRef = putBody(steps.toString())
                // The row gets a per-note sequence from the store, the base's generation and
                // format version 2, and recovery and discardEngine filter on those last three
                // fields.
                dao.putTransaction(EditorTransaction(store.scope, noteId, store.nextSequence(noteId, note), base.generation, stepsRef, note.title, UUID.randomUUID().toString(), 2, generation, txSeq))
                dao.updateBase(base.copy(engineRevision = nextRevision))
                sequence = txSeq
            } else {
                check(value.getString("kind") == "compact") { "kind" }
                val throughSeq = payload.getLong("throughSeq")
                sequence = throughSeq
                check(throughSeq.toDouble() == payload.getDouble("throughSeq")) { "sequence" }
                // Example: with base throughSeq 10 and last 14 in the same generation, 10 through
                // 14 is allowed; a new generation must start at 0.
                check(if (generation == base.engineGeneration) base.engineThroughSeq <= throughSeq && throughSeq <= last else throughSeq == 0L) { "compaction_sequence" }
                // The document is validated before any body is stored.
                val documentJson = editorDocument(payload)
                val body = payload.getString("body")
                val hash = BodyCodec.hash(body)
                // Later steps of this generation stay in the journal after this compaction.
                val nonTerminal = generation == base.engineGeneration && last > throughSeq
                // A compaction covering every journaled step reconciles its body with the note
                // itself.
                if (!nonTerminal) {
                    val canonicalKey = CANONICAL + noteId
                    val canonical = dao.syncState(canonicalKey)?.value?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
                    // The marker holds the body ref and hash last accepted for the note, so a
                    // match means this body equals what it already describes.
                    val matchesCanonical = canonical != null && canonical.optString("ref") == base.bodyRef && canonical.optString("hash") == hash
                    val cloudAwareFork = generation != base.engineGeneration || matchesCanonical
                    when {
                        // The note moved away from the base, and this same-generation snapshot
                        // does not match the marker, so the store records a conflict against the
                        // base.
                        base.bodyRef != note.bodyRef && !cloudAwareFork -> store.editorConflict(noteId, note.title, body, base)
                        base.bodyRef != note.bodyRef -> {
                            // Rebasing onto the note's body drops the engine state and the marker,
                            // and the early return skips the delivery lists below.
                            dao.updateBase(base.copy(bodyRef = requireNotNull(note.bodyRef), title = note.title, contentHash = note.contentHash ?: note.bodyRef, editorDocumentRef = null, engineGeneration = null, engineThroughSeq = 0, engineRevision = 0))
                            dao.deleteSyncState(canonicalKey)
                            return@durable org.json.JSONObject().put("ok", true).put("revision", nextRevision).put("generation", generation).put("txSeq", throughSeq)
                        }
                        // A new generation over an unchanged note records the marker without
                        // editing the note.
                        generation != base.engineGeneration -> dao.putSyncState(SyncState(store.scope, canonicalKey, org.json.JSONObject().put("ref", note.bodyRef).put("hash", hash).toString()))
                        !matchesCanonical -> {
                            store.edit(noteId, note.title, body, false)
                            val latest = dao.versions(noteId).firstOrNull()
                            // A version is also saved when the note's bodyRef differs from the new
                            // hash and the newest version is missing or older than 300000 ms, five
                            // minutes.
                            if (note.bodyRef != hash && (latest == null || System.currentTimeMillis() - latest.createdAt > 300_000)) store.saveVersion(noteId)
                        }
                    }
                    val latest = requireNotNull(dao.note(noteId))
                    // If the note's body is unchanged, its sequence is raised to the highest
                    // transaction sequence so it does not lag the journal.
                    if (latest.bodyRef == note.bodyRef) {
                        val latestSequence = maxOf(latest.sequence, dao.maxTransactionSequence(noteId) ?: 0L)
                        if (latestSequence != latest.sequence) dao.putNote(latest.copy(sequence = latestSequence))
                    }
                }
                // The note and base are read again because the branches above may have replaced
                // them.
                val current = requireNotNull(dao.note(noteId))
                val baseNow = requireNotNull(dao.base(noteId))
                val documentRef = putBody(documentJson)
                if (nonTerminal) {
                    val bodyRef = putBody(body)
                    // Later steps remain for replay, so the snapshot body becomes both the note's
                    // body and a new base generation, and the note is reindexed.
                    dao.putBase(baseNow.copy(generation = baseNow.generation + 1, bodyRef = bodyRef, editorDocumentRef = documentRef, engineGeneration = generation, engineThroughSeq = throughSeq, engineRevision = nextRevision))
                    val synced = current.copy(bodyRef = bodyRef)
                    dao.putNote(synced)
                    store.index(synced, body)
                } else {
                    // The base follows the note's current body, and compactIfNeeded is then given
                    // the chance to prune the journal.
                    dao.updateBase(baseNow.copy(bodyRef = requireNotNull(current.bodyRef), editorDocumentRef = documentRef, engineGeneration = generation, engineThroughSeq = throughSeq, engineRevision = nextRevision))
                    store.compactIfNeeded(noteId)
                }
            }
            payload.optJSONArray("deliveries")?.let { for (index in 0 until it.length()) store.markDelivered(it.getString(index), noteId) }
            payload.optJSONArray("undeliveries")?.let { for (index in 0 until it.length()) store.undeliver(it.getString(index), noteId) }
            // txSeq carries the appended step's txSeq or the compaction's throughSeq.
            JSONObject().put("ok", true).put("revision", nextRevision).put("generation", generation).put("txSeq", sequence)
        }

    override fun recovery(): JSONObject =
        store.db.durable {
            // A missing note raises IllegalArgumentException, while a wrong scope or an archived
            // note raises IllegalStateException through check.
            val note = dao.note(noteId) ?: throw IllegalArgumentException("note_unavailable")
            check(note.scope == store.scope && !note.archived) { "note_unavailable" }
            val initialBase = dao.base(noteId)
            // The base and note disagree but steps are still pending, so the base body is kept for
            // the client to replay against.
            val noCommonBase = initialBase != null && initialBase.bodyRef != note.bodyRef && store.editorStepsPending(noteId)
            if (initialBase != null && initialBase.bodyRef != note.bodyRef && !noCommonBase) {
                dao.updateBase(initialBase.copy(bodyRef = requireNotNull(note.bodyRef), title = note.title, contentHash = note.contentHash ?: note.bodyRef, editorDocumentRef = null, engineGeneration = null, engineThroughSeq = 0, engineRevision = 0))
            }
            // An engine document with no canonical marker and no pending steps is reset.
            dao.base(noteId)?.takeUnless { it.editorDocumentRef == null || dao.syncState(CANONICAL + noteId) != null || store.editorStepsPending(noteId) }?.also { dao.updateBase(it.copy(editorDocumentRef = null, engineGeneration = null, engineThroughSeq = 0, engineRevision = 0)) }
            // A replay is only offered when the base still holds an engine document.
            val readable = dao.base(noteId)?.takeIf { it.editorDocumentRef != null }
            // Only format 2 steps of the base's generation past its throughSeq are replayed, and
            // each row's stored body is parsed as its steps array.
            val remaining = readable?.let { current -> dao.transactions(noteId).filter { it.formatVersion == 2 && it.engineGeneration == current.engineGeneration && (it.engineSeq ?: 0L) > current.engineThroughSeq } }.orEmpty()
            val replay = readable?.let { current -> JSONObject().put("generation", current.engineGeneration).put("baseThroughSeq", current.engineThroughSeq).put("editorDocument", JSONObject(store.body(requireNotNull(current.editorDocumentRef)))).put("transactions", JSONArray().also { array -> remaining.forEach { array.put(JSONObject().put("generation", it.engineGeneration).put("txSeq", it.engineSeq).put("steps", JSONArray(store.body(it.bodyRef)))) } }) }
            // The revision is 0 when there is no replay, and the body comes from the base whenever
            // noCommonBase holds.
            JSONObject().put("documentId", noteId).put("title", note.title).put("revision", readable?.engineRevision ?: 0L).put("body", store.body(if (noCommonBase) requireNotNull(readable?.bodyRef) else requireNotNull(note.bodyRef))).put("replay", replay ?: JSONObject.NULL).put("delivered", JSONArray(store.deliveredInto(noteId)))
        }

    @Synchronized
    override fun discardEngine(): Boolean =
        store.db.durable {
            val note = dao.note(noteId) ?: throw IllegalArgumentException("note_unavailable")
            val base = dao.base(noteId)
            val changed = if (base == null) false else {
                val remaining = dao.transactions(noteId).filter { it.formatVersion == 2 && it.engineGeneration == base.engineGeneration && (it.engineSeq ?: 0L) > base.engineThroughSeq }
                // The typed text is the text nodes of every step still waiting past the base's
                // throughSeq.
                val typed = remaining.flatMap { transaction -> stepText(JSONArray(store.body(transaction.bodyRef))).filter { text -> text.isNotBlank() } }
                // The base body counts only when it differs from the note's body.
                val committed = base.bodyRef.takeIf { it != note.bodyRef }?.let(store::body)
                if (typed.isEmpty() && committed == null) false else {
                    // Example: base body "A" and typed text "b" and "c" are saved as "A\n\nb c",
                    // and without a differing base the note's body stands in for "A".
                    store.saveVersionOf(noteId, listOfNotNull(committed ?: store.body(requireNotNull(note.bodyRef)), typed.joinToString(" ").takeIf { it.isNotBlank() }).joinToString("\n\n"), label = RECOVERED_LABEL)
                    true
                }
            }
            // The base is reset even when nothing was saved, and the result only reports whether a
            // recovery version was written.
            dao.base(noteId)?.let { current ->
                dao.updateBase(current.copy(bodyRef = requireNotNull(note.bodyRef), title = note.title, contentHash = note.contentHash ?: note.bodyRef, editorDocumentRef = null, engineGeneration = null, engineThroughSeq = 0, engineRevision = 0))
            }
            dao.deleteSyncState(CANONICAL + noteId)
            changed
        }

    @Throws(JSONException::class)
    private fun editorDocument(payload: JSONObject): String {
        // The editorDocumentJson string is preferred, and when it is missing or empty the
        // editorDocument object is serialized instead.
        val text = payload.optString("editorDocumentJson").ifEmpty { payload.getJSONObject("editorDocument").toString() }
        // Every text is parsed, as recovery parses the stored document again; text not starting
        // with the expected prefix must also be version 1 with a root of type "doc".
        val root = JSONObject(text)
        if (!text.startsWith(DOCUMENT_PREFIX)) {
            check(root.getInt("version") == 1 && root.getJSONObject("document").getString("type") == "doc") { "editor_document" }
        }
        return text
    }

    companion object {
        /**
         * This prefix is joined with the note id to form the sync-state key of the canonical
         * marker.
         */
        const val CANONICAL = "editor:canonical:"

        const val RECOVERED_LABEL = "journalRecovered"
        private const val DOCUMENT_PREFIX = "{\"version\":1,\"document\":{\"type\":\"doc\""

        /**
         * Walks each step's slice depth-first and collects the text of every object whose type is
         * "text"; a step without a slice adds nothing.
         */
        internal fun stepText(steps: JSONArray): List<String> {
            val collected = mutableListOf<String>()
            fun walk(value: Any?) {
                when (value) {
                    is JSONObject -> {
                        if (value.optString("type") == "text") collected += value.optString("text")
                        value.keys().forEach { walk(value.opt(it)) }
                    }
                    is JSONArray -> for (index in 0 until value.length()) walk(value.opt(index))
                }
            }
            for (index in 0 until steps.length()) walk(steps.optJSONObject(index)?.opt("slice"))
            return collected
        }
    }
}
