package com.alrerix.android.local

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the class LocalNotesStore: the note metadata editing, version saving,
// archiving, pinning, id mapping, duplicate merging and remote acceptance operations.
// The other parts hold the remaining members.
// Members used here and declared in other parts:
//   fun putBody(text: String): String
//   fun body(ref: String): String
//   fun folderDependency(id: String?): List<String>
//   fun acceptRemoteLambda(row: JSONObject, store: LocalNotesStore, operationId: String?, content: String?, deferForEditor: Boolean): NoteRow
//   fun nextSequence(id: String, note: NoteRow): Long
//   fun hasLocalChanges(id: String): Boolean
//   fun editorHolds(id: String): Boolean
class LocalNotesStore internal constructor(
    private val db: NotesDatabase,
    val scope: AccountScope,
    private val dao: NotesDao,
    private val deviceId: String
) {
    // An unsent, not yet attempted update of this note that further edits can be folded into.
    private fun unsentUpdate(note: NoteRow): OutboxOperation? =
        note.tailOperationId?.let { dao.operation(it) }?.takeIf { it.entityId == note.id && it.command == "update" && it.envelope == null && it.attempt == 0 && it.state in setOf("pending", "blocked_dependency") }

    /**
     * Versions the note's current stored body without writing a new one; a note with no body
     * reference fails with IllegalArgumentException instead of saving a version.
     */
    fun saveVersion(id: String, origin: String = "manual", label: String? = null): EditorVersion = db.durable {
        val note = requireNotNull(dao.note(id))
        versionOf(id, note.bodyRef ?: throw IllegalArgumentException("Required value was null."), origin, label)
    }

    /**
     * Stores the supplied content as a new body and saves a version pointing at it.
     */
    fun saveVersionOf(
        id: String,
        content: String,
        origin: String = "manual",
        label: String? = null
    ): EditorVersion = db.durable {
        // The content is stored first through putBody, so the version points at that fresh
        // reference even when the note's own bodyRef differs.
        versionOf(id, putBody(content), origin, label)
    }

    /**
     * Both save methods use this; it reads the note again, so an unknown id fails here with
     * requireNotNull.
     */
    private fun versionOf(id: String, ref: String, origin: String, label: String?): EditorVersion {
        val note = requireNotNull(dao.note(id))
        // The version keeps the note's metadata, icon and folder along with a summary and hash of the body.
        val metadata = JSONObject(note.metadata)
            .put("icon", note.icon ?: JSONObject.NULL)
            .put("folderId", note.folderId ?: JSONObject.NULL)
            .editorVersionPresentation()
            .put("summary", body(ref).editorVersionSummary())
            .put("hash", BodyCodec.hash(body(ref)))
        // The label key is added only when a label is given, so an unlabeled version has no label
        // entry at all.
        label?.let { metadata.put("label", it) }
        // Each call makes a new random id and timestamp, so saving the same body twice gives two
        // distinct versions.
        return EditorVersion(scope, UUID.randomUUID().toString(), id, note.title, ref, origin, System.currentTimeMillis(), metadataJson = metadata.toString()).also {
            dao.putVersion(it)
        }
    }

    /**
     * Queues an archive operation in the outbox and marks the note archived locally, without
     * waiting for any server reply.
     */
    fun archive(id: String) = db.durable {
        val note = requireNotNull(dao.note(id))
        val operationId = UUID.randomUUID().toString()
        // Only a tail operation that is not yet acknowledged becomes a dependency; for example, a
        // "pending" tail makes this archive "blocked_dependency", while an acknowledged tail
        // leaves it "pending".
        val dependsOn = listOfNotNull(note.tailOperationId).filter { dao.operation(it)?.state != "acknowledged" }
        val sequence = nextSequence(id, note)
        val op = OutboxOperation(scope, operationId, "note", id, "archive", sequence, "{}", note.bodyRef, note.contentHash, JSONArray(dependsOn).toString(), UUID.randomUUID().toString(), deviceId, if (dependsOn.isEmpty()) "pending" else "blocked_dependency")
        // The note takes the new sequence and operation id and goes back to the "pending" sync
        // state.
        dao.putOperation(op); dao.putNote(note.copy(archived = true, sequence = sequence, operationId = operationId, syncState = "pending"))
    }

    fun pin(id: String, pinned: Boolean) {
        pinEntity(this, "note", id, pinned)
    }

    /**
     * Resolution order: an existing mapping wins; then the local id of a matching create
     * operation, which is also stored as a new mapping; otherwise the remote id is returned
     * unchanged.
     */
    fun localIdFor(type: String, remoteId: String, operationId: String? = null): String = db.durable {
        dao.localMapping(type, remoteId)?.localId?.let { return@durable it }
        // An operation with another command or entity type is ignored, and the call falls through
        // to returning remoteId.
        operationId?.let { operation -> dao.operation(operation)?.takeIf { it.command == "create" && it.entityType == type }?.entityId?.let { local -> dao.putMapping(IdMapping(scope, type, local, remoteId)); return@durable local } }
        remoteId
    }

    /**
     * Among notes that share a remote id, forgets the copies whose local id equals
     * the remote id and that have neither local changes nor an open editor.
     */
    fun mergeDuplicateCopies() = db.durable {
        // Notes without a remote id are left out, so null never groups unrelated notes together.
        dao.notes().filter { it.remoteId != null }.groupBy { it.remoteId }
            .values.filter { it.size > 1 }
            .forEach { copies ->
                copies.filter {
                    // Only copies keyed by their remote id are removed; for example, with local
                    // ids "a1" and "r9" both carrying remote id "r9", only "r9" can be forgotten,
                    // and only when it has no local changes and no open editor.
                    it.id == it.remoteId && !hasLocalChanges(it.id) && !editorHolds(it.id)
                }.forEach { forgetPurged(this, setOf(it.id), emptySet()) }
            }
    }

    fun acceptRemote(
        row: JSONObject,
        content: String? = null,
        deferForEditor: Boolean = true,
        operationId: String? = null
    ): NoteRow = db.durable {
        // All the work is passed to acceptRemoteLambda; this wrapper only supplies the defaults
        // and the durable block.
        acceptRemoteLambda(row, this, operationId, content, deferForEditor)
    }

    companion object {
        /**
         * Applies a metadata patch to a note and queues it for sync, either folded into an unsent
         * update or as a new update operation.
         */
        internal fun editMetadata(
            patch: JSONObject,
            store: LocalNotesStore,
            id: String
        ): NoteRow = with(store) {
            val mutableFields = setOf("title", "tags", "icon", "cover", "pageWidth", "entityType", "propertyFields", "color", "folderId", "mediaSizes")
            // Any key outside the list rejects the whole patch with "unsupported_metadata" before
            // the note is read.
            require(patch.keys().asSequence().all { it in mutableFields }) { "unsupported_metadata" }
            val note = requireNotNull(dao.note(id))
            // Archived notes and notes of another account are not edited here.
            check(!note.archived && note.scope == scope)
            // The patch is copied through its JSON text, so removing keys below never changes the
            // caller's object.
            val changes = JSONObject(patch.toString())
            // A blank title is dropped; an unchanged title is not sent again.
            if (changes.has("title")) {
                val title = changes.getString("title").trim()
                // Example: " Plan " becomes "Plan", while a title of only spaces removes the title
                // key.
                if (title.isEmpty()) changes.remove("title") else changes.put("title", title)
            }
            if (changes.has("title") && changes.getString("title") == note.title) changes.remove("title")
            // A patch that ends up empty returns the stored note with no operation and no
            // timestamp change.
            if (changes.length() == 0) return note
            val metadata = JSONObject(note.metadata)
            changes.keys().forEach { metadata.put(it, changes.get(it)) }
            val sequence = nextSequence(id, note); val tail = dao.base(id); val pending = unsentUpdate(note)
            // A folder change adds whatever folderDependency reports for the new folder id, which
            // may be null.
            val folderDependencies = if (changes.has("folderId")) folderDependency(changes.stringOrNull("folderId")) else emptyList()
            val operation = pending?.let { base ->
                val payload = JSONObject(base.payload)
                changes.keys().forEach { payload.put(it, changes.get(it)) }
                val dependsOn = JSONArray(base.dependsOn).let { array -> (0 until array.length()).map { array.getString(it) } }
                // Dependencies that are already acknowledged are dropped and duplicates removed;
                // if none remain, the merged update goes back to "pending".
                val recovered = (dependsOn + folderDependencies).filter { dao.operation(it)?.state != "acknowledged" }.distinct()
                // The merged operation keeps its id, save session and body reference, and takes
                // only the new sequence, payload, dependencies and state.
                base.copy(sequence = sequence, payload = payload.toString(), dependsOn = JSONArray(recovered).toString(), state = if (recovered.isEmpty()) "pending" else "blocked_dependency")
            } ?: run {
                val dependsOn = (listOfNotNull(note.tailOperationId).filter { dao.operation(it)?.state != "acknowledged" } + folderDependencies).distinct()
                // A new update reuses the base's save session id when a base exists, otherwise a
                // random one.
                OutboxOperation(scope, UUID.randomUUID().toString(), "note", id, "update", sequence, changes.toString(), note.bodyRef, note.contentHash, JSONArray(dependsOn).toString(), tail?.saveSessionId ?: UUID.randomUUID().toString(), deviceId, if (dependsOn.isEmpty()) "pending" else "blocked_dependency")
            }
            dao.putOperation(operation)
            // An editor transaction is recorded only when the note has both an editor base and a
            // stored body.
            if (tail != null && note.bodyRef != null) {
                dao.putTransaction(EditorTransaction(scope, id, sequence, tail.generation, note.bodyRef, changes.optString("title", note.title), operation.operationId))
                if (changes.has("title")) dao.updateBase(tail.copy(title = changes.getString("title")))
            }
            // optString falls back to the current title when the patch has no title key.
            val nextTitle = changes.optString("title", note.title)
            val nextFolder = if (changes.has("folderId")) changes.stringOrNull("folderId") else note.folderId
            // The sync state becomes "needs_resolution" while dao.conflict reports a conflict for
            // this note, otherwise "pending".
            val updated = note.copy(
                title = nextTitle,
                metadata = metadata.toString(),
                icon = if (changes.has("icon")) changes.stringOrNull("icon") else note.icon,
                folderId = nextFolder,
                updatedAt = System.currentTimeMillis(),
                sequence = sequence,
                operationId = operation.operationId,
                syncState = if (dao.conflict(id) != null) "needs_resolution" else "pending"
            )
            dao.putNote(updated)
            // The search title is refreshed only when the title actually changed.
            if (changes.has("title")) dao.searchTitle(id, updated.title)
            updated
        }
    }
}
