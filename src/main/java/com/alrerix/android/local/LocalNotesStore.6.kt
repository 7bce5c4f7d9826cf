/*
 * Keeps the notes, folders and outbox of unsent operations for one account scope on this device.
 * record and editMetadata either fold a change into the note's unsent update or queue a new one,
 * chain it after the note's tail operation through dependsOn, and mark the note pending.
 * trashWins, reissue and saveAsNewNote stop operations by marking them rejected_preserved with
 * lastError resolved_locally, then rewrite dependencies and tail pointers so the remaining queue
 * can still be sent. dependsOn is always a JSON array string of operation IDs, and an operation is
 * blocked_dependency exactly when that list is non-empty after acknowledged entries are dropped.
 */
package com.alrerix.android.local

import com.alrerix.android.net.UsageEvents
import com.alrerix.android.vault.VaultIds
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * deviceId is stamped on each new update that record or editMetadata creates, and scope is the
 * owner written into every row this class builds.
 */
class LocalNotesStore internal constructor(
    private val db: NotesDatabase,
    val scope: AccountScope,
    private val deviceId: String,
) {
    private val dao = db.dao()

    companion object {
        // Earlier operations in these states, along with needs_resolution, are the only ones
        // trashWins lets a discard supersede.
        private val STOPPED = setOf("rejected_preserved", "permission_denied")
        // Note sources kept by saveAsNewNote; a null or unknown source becomes "manual".
        private val SOURCES = setOf("manual", "dictation", "live", "transcription", "reader")
    }

    // A pending note archive or task trash/purge supersedes older unsent work for the same entity.
    // The older rows are stopped locally and the discard is left as the replayable operation.
    private fun trashWins(): Int {
        // Candidates must still be sendable, must not already be settled locally, and must not
        // have a vault entity ID.
        val winners = dao.pending().filter {
            it.state in setOf("pending", "blocked_dependency") &&
                it.lastError != "resolved_locally" &&
                !VaultIds.isVault(it.entityId) &&
                (
                    it.entityType == "note" && it.command == "archive" ||
                        it.entityType == "task" && it.command in setOf("trash", "purge")
                    )
        }
        var discarded = 0
        for (winner in winners) {
            // Example: a note archive at sequence 7 and a stopped update at sequence 5 for the
            // same note give earlier = [update 5]; the winner's own row and rows already resolved
            // locally are excluded.
            val earlier =
                dao.pendingFor(winner.entityId).filter {
                    it.entityType == winner.entityType &&
                        it.lastError != "resolved_locally" &&
                        it.sequence < winner.sequence &&
                        it.operationId != winner.operationId
                }
            if (earlier.isEmpty()) continue
            // Only earlier work that already stopped or needs resolution gives way to the discard.
            if (earlier.none { it.state == "needs_resolution" || it.state in STOPPED }) continue
            // A single sending or create row among the earlier ones leaves the whole set, and the
            // winner, unchanged.
            if (earlier.any { it.state == "sending" || it.command == "create" }) continue
            if (winner.entityType == "note") {
                // A title key or contentChanged flag is what record writes into an update payload,
                // so either one means the discarded work edited the note.
                val hadContent =
                    earlier.any {
                        val data = JSONObject(it.payload)
                        data.has("title") || data.optBoolean("contentChanged")
                    }
                // The winner's own body reference is preferred, and the note row's is the
                // fallback.
                val ref = winner.bodyRef ?: dao.note(winner.entityId)?.bodyRef
                if (hadContent && ref != null) {
                    versionOf(winner.entityId, ref, "manual", "beforeDiscard")
                }
                // Any open conflict on the note is marked resolved so it no longer holds the note
                // in needs_resolution.
                dao.conflict(winner.entityId)?.let { dao.putConflict(it.copy(resolved = true)) }
            }
            // Superseded rows are kept, not deleted, but resolved_locally keeps them out of every
            // later trashWins pass.
            for (operation in earlier) {
                dao.putOperation(
                    operation.copy(
                        state = "rejected_preserved",
                        lastError = "resolved_locally",
                    ),
                )
            }
            // Example: dependsOn [a, b] where a was just superseded and b is acknowledged leaves
            // remaining = [], so the winner becomes pending.
            val earlierIds = earlier.map { it.operationId }.toSet()
            val remaining =
                dependencies(winner)
                    .filterNot { it in earlierIds || dao.operation(it)?.state == "acknowledged" }
            dao.putOperation(
                winner.copy(
                    dependsOn = JSONArray(remaining).toString(),
                    state =
                        if (remaining.isEmpty()) {
                            "pending"
                        } else {
                            "blocked_dependency"
                        },
                ),
            )
            if (winner.entityType == "note") {
                // The note returns to pending because its only live work is now the discard.
                dao.note(winner.entityId)?.let { dao.putNote(it.copy(status = "pending")) }
            }
            discarded++
        }
        // Counts only winners that actually superseded earlier work.
        return discarded
    }

    // Replaces a stopped operation with a fresh copy under a new ID and moves every reference
    // from the old ID to the new one.
    internal fun reissue(operation: OutboxOperation): OutboxOperation =
        db.durable {
            // The copy keeps entity, command, sequence, payload and body, but gets a new ID and
            // cleared retry state, so it is sent as a first attempt.
            val updated =
                operation.copy(
                    operationId = UUID.randomUUID().toString(),
                    state = "pending",
                    attempts = 0,
                    nextAttemptAt = 0L,
                    errorCode = null,
                    retryCategory = null,
                    lastError = null,
                )
            // The old row is kept as a stopped record under its old ID; only the new row will be
            // sent.
            dao.putOperation(
                operation.copy(
                    state = "rejected_preserved",
                    lastError = "resolved_locally",
                ),
            )
            dao.putOperation(updated)
            // Every pending operation that lists the old ID has that entry swapped in place,
            // keeping order: [x, old, y] becomes [x, new, y].
            dao.pending()
                .filter { pending ->
                    val array = JSONArray(pending.dependsOn)
                    operation.operationId in (0 until array.length()).map { array.getString(it) }
                }
                .forEach { waiting ->
                    val array = JSONArray(waiting.dependsOn)
                    val dependencies =
                        (0 until array.length()).map {
                            val dependency = array.getString(it)
                            if (dependency == operation.operationId) updated.operationId else dependency
                        }
                    dao.putOperation(waiting.copy(dependsOn = JSONArray(dependencies).toString()))
                }
            // For a note with an editor base and a body, a transaction at the next sequence links
            // that body to the new operation ID.
            if (operation.entityType == "note") {
                dao.note(operation.entityId)?.let { note ->
                    val base = dao.base(note.id)
                    if (base != null && operation.bodyRef != null) {
                        val sequence = nextSequence(note.id, note)
                        dao.putTransaction(
                            EditorTransaction(
                                scope,
                                note.id,
                                sequence,
                                base.generation,
                                operation.bodyRef,
                                note.title,
                                updated.operationId,
                            ),
                        )
                    }
                    // Moving the tail makes later edits chain after the reissued operation rather
                    // than the stopped one.
                    if (note.tailOperationId == operation.operationId) {
                        dao.putNote(note.copy(tailOperationId = updated.operationId))
                    }
                }
            } else {
                // Any entity type other than note is looked up as a folder.
                dao.folder(operation.entityId)?.let { folder ->
                    if (folder.tailOperationId == operation.operationId) {
                        dao.putFolder(folder.copy(tailOperationId = updated.operationId))
                    }
                }
            }
            // This sweep also moves folders whose tail points at the old ID even when the
            // operation belongs to a different entity.
            dao.folders()
                .filter { it.tailOperationId == operation.operationId }
                .forEach { dao.putFolder(it.copy(tailOperationId = updated.operationId)) }
            updated
        }

    // Copies the local text of a note into a new note and stops the old note's pending operations.
    fun saveAsNewNote(
        id: String,
        suffix: String,
    ): NoteRow =
        db.durable {
            // Both preconditions throw IllegalArgumentException with the quoted message before
            // anything is written.
            val current = requireNotNull(dao.note(id)) { "note_unavailable" }
            val content = body(requireNotNull(current.bodyRef) { "body_unavailable" })
            // The purge flag tells confirmedState whether a stopped operation on this note
            // reported entity_purged.
            val purge = stopped(id).any { it.lastError == "entity_purged" }
            // The folder is carried over only if it exists, has a remote ID and is not archived;
            // otherwise the copy has no folder.
            val folderId =
                current.folderId
                    ?.takeIf { folder -> dao.folder(folder)?.let { it.remoteId != null && !it.archived } == true }
            // Example: title "Plan" with suffix "copy" gives "Plan copy"; an empty title gives
            // "copy" after the trim.
            val title = listOf(current.title, suffix).joinToString(" ").trim()
            val created =
                createNote(
                    title = title,
                    content = content,
                    source = current.source?.takeIf { it in SOURCES } ?: "manual",
                    folderId = folderId,
                )
            dao.pending()
                .filter { it.entityId == id }
                .forEach {
                    dao.putOperation(
                        it.copy(
                            state = "rejected_preserved",
                            lastError = "resolved_locally",
                        ),
                    )
                }
            // The old note is then rewritten through confirmedState, with the purge flag, now that
            // its queued work is stopped.
            dao.putNote(confirmedState(current, purge))
            created
        }

    /**
     * Returns whatever count dao.wakeOffline reports.
     */
    fun wakeOffline(): Int =
        db.durable {
            dao.wakeOffline()
        }

    /**
     * Saves an edit of a note's title and text, returning the stored row, or the unchanged row
     * when nothing differs.
     */
    private fun record(
        id: String,
        title: String,
        content: String,
    ): NoteRow =
        db.durable {
            val note = requireNotNull(dao.note(id)) { "note_unavailable" }
            // Throws IllegalStateException with body_unavailable for another scope, a missing
            // body, or a note whose body must first be downloaded.
            check(note.scope == scope && note.bodyRef != null && note.status != "download_required") {
                "body_unavailable"
            }
            val bodyId = putBody(content)
            // The early return depends on putBody giving the note's existing bodyRef for identical
            // text; then no sequence, operation or transaction is created.
            if (note.title == title && note.bodyRef == bodyId) return@durable note
            val sequence = nextSequence(id, note)
            val transactionId = UUID.randomUUID().toString()
            // The first edit records the note's current state as its editor base; later edits
            // reuse it, including its saveSessionId.
            val base =
                dao.base(id) ?: EditorBase(
                    scope,
                    id,
                    sequence,
                    note.bodyRef,
                    note.title,
                    note.contentHash
                        ?: note.bodyRef,
                    UUID.randomUUID().toString(),
                ).also { dao.putBase(it) }
            // Repeated unsent edits collapse into the existing queued update.
            val unsent = unsentUpdate(note)
            val payload = if (unsent != null) JSONObject(unsent.payload) else JSONObject()
            // The payload title falls back through the note and base titles: a blank new title
            // with note title "Draft" sends "Draft", and all blank sends "Untitled". The note row
            // itself still gets the raw title.
            if (title != note.title) {
                payload.put(
                    "title",
                    title.trim().ifBlank { note.title.trim().ifBlank { base.title.trim().ifBlank { "Untitled" } } },
                )
            }
            if (bodyId != note.bodyRef) {
                payload.put("contentChanged", true)
            }
            // Dependencies come from the folded update or else the note's tail, minus any already
            // acknowledged.
            val existingDependencies =
                if (unsent != null) {
                    val array = JSONArray(unsent.dependsOn)
                    (0 until array.length()).map { array.getString(it) }
                } else {
                    listOfNotNull(note.tailOperationId)
                }.filter { dao.operation(it)?.state != "acknowledged" }
            // Operations referenced from the new text are added, and distinct drops repeats.
            val dependencies = (existingDependencies + referenceDependencies(content)).distinct()
            // A folded update keeps its operation ID, so the new transactionId is used only when a
            // fresh update is created.
            val operation =
                if (unsent != null) {
                    unsent.copy(
                        sequence = sequence,
                        payload = payload.toString(),
                        bodyRef = bodyId,
                        dependsOn = JSONArray(dependencies).toString(),
                        state =
                            if (dependencies.isEmpty()) {
                                "pending"
                            } else {
                                "blocked_dependency"
                            },
                    )
                } else {
                    OutboxOperation(
                        scope,
                        transactionId,
                        "note",
                        id,
                        "update",
                        sequence,
                        payload.toString(),
                        bodyId,
                        note.contentHash,
                        JSONArray(dependencies).toString(),
                        base.saveSessionId,
                        deviceId,
                        if (dependencies.isEmpty()) "pending" else "blocked_dependency",
                    )
                }
            dao.putTransaction(
                EditorTransaction(
                    scope,
                    id,
                    sequence,
                    base.generation,
                    bodyId,
                    title,
                    operation.operationId,
                ),
            )
            dao.putOperation(operation)
            // The usage event fires only for text changes, not for title-only edits.
            if (bodyId != note.bodyRef) UsageEvents.noteEdited(id)
            // contentHash is set to the body ID. The note stays needs_resolution while a conflict
            // row exists.
            val updated =
                note.copy(
                    title = title,
                    bodyRef = bodyId,
                    contentHash = bodyId,
                    preview = BodyCodec.preview(content),
                    metadata = JSONObject(note.metadata).put("listing", BodyCodec.listing(content)).toString(),
                    status = if (dao.conflict(id) != null) "needs_resolution" else "pending",
                    updatedAt = System.currentTimeMillis(),
                    sequence = sequence,
                    tailOperationId = operation.operationId,
                )
            dao.putNote(updated)
            index(updated, content)
            updated
        }

    /**
     * Merges top-level metadata keys into the note and queues the result as an update.
     */
    fun editMetadata(
        id: String,
        change: JSONObject,
    ): NoteRow =
        db.durable {
            val note = requireNotNull(dao.note(id)) { "note_unavailable" }
            checkNote(note)
            // The merge is shallow: each key in change replaces the whole value under that key,
            // nested objects included.
            val metadata =
                JSONObject(note.metadata).also { merged ->
                    change.keys().forEach { merged.put(it, change.get(it)) }
                }
            val sequence = nextSequence(id, note)
            val old = unsentUpdate(note)
            // Reusing the unsent update's ID makes putOperation overwrite it instead of adding a
            // second update.
            val operationId = old?.operationId ?: UUID.randomUUID().toString()
            // Title and contentChanged entries already in the folded payload are kept alongside
            // the new metadata.
            val payload = old?.payload?.let { JSONObject(it) } ?: JSONObject()
            payload.put("metadata", metadata)
            val dependencies =
                (
                    if (old != null) {
                        val array = JSONArray(old.dependsOn)
                        (0 until array.length()).map { array.getString(it) }
                    } else {
                        listOfNotNull(note.tailOperationId)
                    }
                    ).filter { dao.operation(it)?.state != "acknowledged" }
            // Attempts and error fields are reset, so even a folded update is retried as new.
            val operation =
                OutboxOperation(
                    scope = scope,
                    operationId = operationId,
                    entityType = "note",
                    entityId = id,
                    command = "update",
                    sequence = sequence,
                    payload = payload.toString(),
                    baseVersion = old?.baseVersion ?: note.contentHash ?: note.bodyRef,
                    dependsOn = JSONArray(dependencies).toString(),
                    saveSessionId = old?.saveSessionId ?: UUID.randomUUID().toString(),
                    deviceId = old?.deviceId ?: deviceId,
                    state = if (dependencies.isEmpty()) "pending" else "blocked_dependency",
                    attempts = 0,
                    nextAttemptAt = 0L,
                    lastError = null,
                    retryCategory = null,
                    bodyRef = old?.bodyRef,
                )
            dao.putOperation(operation)
            val saved =
                note.copy(
                    metadata = metadata.toString(),
                    sequence = sequence,
                    tailOperationId = operation.operationId,
                    status = if (dao.conflict(id) != null) "needs_resolution" else "pending",
                )
            dao.putNote(saved)
            saved
        }
}
