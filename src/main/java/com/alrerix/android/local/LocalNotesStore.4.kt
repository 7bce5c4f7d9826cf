/*
 * Reports notes, folder changes and editor changes whose queued outbox operations are stuck, and
 * lets a person retry or discard them. Every read and write goes through NotesDao, and the two
 * mutating methods run inside db.durable. Operation state strings drive each decision:
 * needs_resolution and the STOPPED states mark work waiting for a person, and acknowledged or
 * sending mark work that is never touched. A discard moves outward in steps: the operation itself,
 * then linked note operations, then operations that depended on any of them, and finally folder
 * and note rows.
 */
package com.alrerix.android.local

import org.json.JSONArray
import org.json.JSONObject

class LocalNotesStore(
    private val db: NotesDatabase,
    private val dao: NotesDao,
) {

    companion object {
        /**
         * Entity types that stuckChanges reports and discardChange accepts; note operations are
         * handled by the stuck-note methods instead.
         */
        private val OTHER_TYPES = setOf("folder", "editor_relation", "editor_tag", "editor_preferences")
        /**
         * Operation states that count as stopped; only these states let retryChange reissue an
         * operation instead of resetting it to pending.
         */
        private val STOPPED = setOf("rejected_preserved", "permission_denied")
    }

    /**
     * The note as the server last confirmed it, or an archived local copy when the note
     * has no remote id, was purged or has no shadow.
     */
    private fun confirmedState(note: NoteRow, purged: Boolean): NoteRow {
        val shadow = dao.shadow("note", note.id)
        return if (note.remoteId == null || purged || shadow == null) {
            note.copy(
                archived = true,
                sequence = note.sequence,
                pendingOpId = null,
                state = "saved_local",
            )
        } else {
            val metadata = JSONObject(shadow.metadata)
            note.copy(
                title = metadata.optString("title", note.title),
                bodyRef = shadow.bodyRef,
                contentHash = shadow.contentHash,
                preview = shadow.bodyRef?.let { BodyCodec.preview(body(it)) } ?: note.preview,
                metadata = shadow.metadata,
                archived = shadow.archived,
                sequence = note.sequence,
                pendingOpId = null,
                state = if (shadow.bodyRef == null) "download_required" else "synced",
            )
        }
    }

    /**
     * Operations already marked resolved_locally are skipped, as discardChange marks cascaded
     * ones; distinct turns a note with several such operations into one entry.
     */
    fun stuckNotes(): List<String> =
        dao.pending()
            .filter { operation ->
                operation.entityType == "note" &&
                    operation.lastError != "resolved_locally" &&
                    (operation.state == "needs_resolution" || operation.state in STOPPED)
            }
            .map { it.entityId }
            .distinct()

    /**
     * What the person needs to act on a stuck note: its current title, why it is stuck,
     * and whether every unsent change only touches the title.
     */
    fun stuckSummaries(): List<StuckNote> =
        stuckFrom(dao.pending()).mapNotNull { (noteId, operations) ->
            val note = dao.note(noteId) ?: return@mapNotNull null
            // The first operation needing resolution decides the reason. Without one, the note is
            // stopped if any operation is in a STOPPED state, and otherwise retrying.
            val actionable =
                operations.firstOrNull { it.state == "needs_resolution" }
            val reason =
                if (actionable != null) {
                    // A recorded conflict's kind overrides the operation's lastError. For example,
                    // conflict kind archived gives trash; no conflict with lastError missing gives
                    // missing; anything else gives conflict.
                    when (dao.conflict(noteId)?.kind ?: actionable.lastError) {
                        "archived" -> "trash"
                        "missing" -> "missing"
                        else -> "conflict"
                    }
                } else if (operations.any { it.state in STOPPED }) {
                    "stopped"
                } else {
                    "retrying"
                }
            // titleOnly is true only if every operation is an update without contentChanged whose
            // payload keys, ignoring those starting with an underscore, are all title. A payload
            // holding only _folders passes, because its filtered key set is empty.
            StuckNote(
                noteId = noteId,
                title = note.title,
                reason = reason,
                titleOnly =
                    operations.all { operation ->
                        JSONObject(operation.payload).let { payload ->
                            !payload.optBoolean("contentChanged") &&
                                operation.command == "update" &&
                                payload.keys()
                                    .asSequence()
                                    .filterNot { it.startsWith("_") }
                                    .all { it == "title" }
                        }
                    },
            )
        }

    /**
     * Folder and editor changes that wait for a person, with the number of queued
     * operations that depend on each of them.
     */
    fun stuckChanges(): List<StuckChange> =
        dao.pending()
            .filter { it.entityType in OTHER_TYPES && waitsForPerson(it) }
            .map { operation ->
                val name =
                    when (operation.entityType) {
                        "folder" -> dao.folder(operation.entityId)?.name
                            ?: JSONObject(operation.payload).optString("name")
                        "editor_tag" -> JSONObject(operation.payload).optString("name").ifBlank {
                            // The name comes from the payload first, then from the stored tag with
                            // the same id, then falls back to an empty string.
                            dao.editorTags().firstOrNull { it.id == operation.entityId }?.name.orEmpty()
                        }
                        else -> ""
                    }
                // blocking counts pending operations whose dependencies include this operation id,
                // rescanning the pending list once for each reported change.
                StuckChange(
                    operationId = operation.operationId,
                    entityType = operation.entityType,
                    entityId = operation.entityId,
                    name = name,
                    created = operation.command == "create" || operation.command == "createTag",
                    retryWait = operation.state == "retry_wait",
                    blocking = dao.pending().count { operation.operationId in dependencies(it) },
                )
            }

    /**
     * Puts a change back in motion. A stopped operation whose envelope carries a scope
     * token is reissued; any other one returns to pending.
     */
    fun retryChange(operationId: String) = db.durable {
        // An unknown operation id does nothing.
        val operation = dao.operation(operationId) ?: return@durable
        // Acknowledged or in-flight operations are left alone.
        if (operation.state == "acknowledged" || operation.state == "sending") return@durable
        val envelope = operation.envelope
        // A reissue needs both a STOPPED state and a scopeToken key in the envelope JSON.
        // Everything else, needs_resolution included, goes back to pending with nextAttemptAt 0
        // and no error.
        if (operation.state in STOPPED &&
            envelope != null &&
            JSONObject(envelope).has("scopeToken")
        ) {
            reissue(operation)
        } else {
            dao.putOperation(operation.copy(state = "pending", nextAttemptAt = 0L, lastError = null))
        }
    }

    /**
     * Drops a folder or editor change. For a folder archive or restore, linked note
     * operations in the same folders are stopped with it. Operations that depended on the
     * removed ones lose those dependencies, and the local folder and note rows are put
     * back to their confirmed state.
     */
    fun discardChange(operationId: String) = db.durable {
        val operation = dao.operation(operationId) ?: return@durable
        // Only unsent folder and editor changes can be discarded.
        if (operation.entityType !in OTHER_TYPES ||
            operation.state == "acknowledged" ||
            operation.state == "sending"
        ) {
            return@durable
        }
        // After this write the operation reads as acknowledged, so later retryChange or
        // discardChange calls skip it, and dependency checks below count it as done.
        dao.putOperation(
            operation.copy(
                state = "acknowledged",
                lastError = "discarded",
            ),
        )
        val createdFolder = operation.entityType == "folder" && operation.command == "create"
        val archiveSweep =
            operation.entityType == "folder" &&
                operation.command in listOf("archive", "restore")
        // Folders touched by the change. This is the payload's non-empty _folders array; for
        // example, [a, b] gives [a, b], while a missing or empty array gives [entityId]. Editor
        // changes touch no folders.
        val deletionParents =
            if (operation.entityType == "folder") {
                JSONObject(operation.payload).optJSONArray("_folders")
                    ?.let { array -> (0 until array.length()).map(array::getString) }
                    ?.takeIf(List<String>::isNotEmpty)
                    ?: listOf(operation.entityId)
            } else {
                emptyList()
            }
        // Only a folder archive or restore cascades. It picks unsent note operations that have the
        // same command, are not yet resolved locally, have their note in one of those folders, and
        // are linked to the discarded operation by a dependency in either direction.
        val cascade =
            if (!archiveSweep) {
                emptyList()
            } else {
                dao.pending().filter { child ->
                    child.entityType == "note" &&
                        child.command == operation.command &&
                        child.lastError != "resolved_locally" &&
                        child.state != "sending" &&
                        dao.note(child.entityId)?.folderId in deletionParents &&
                        (
                            child.operationId in dependencies(operation) ||
                                operationId in dependencies(child)
                        )
                }
            }
        // Cascaded note operations become rejected_preserved with resolved_locally, which keeps
        // them out of stuckNotes and out of later cascades.
        cascade.forEach {
            dao.putOperation(
                it.copy(
                    state = "rejected_preserved",
                    lastError = "resolved_locally",
                ),
            )
        }
        // Operations depending on any id in this set are rewritten below, but operations inside
        // the set are not.
        val removed = (listOf(operationId) + cascade.map(OutboxOperation::operationId)).toSet()
        dao.pending()
            .filter { waiting ->
                waiting.operationId !in removed &&
                    dependencies(waiting).any(removed::contains)
            }
            .forEach { waiting ->
                // Children of a discarded folder create lose their reference to it.
                val payload = JSONObject(waiting.payload)
                // Only for a discarded folder create, a folderId or parentId equal to that
                // folder's id is removed from the payload.
                if (createdFolder) {
                    listOf("folderId", "parentId").forEach { placementField ->
                        if (payload.optString(placementField) == operation.entityId) {
                            payload.remove(placementField)
                        }
                    }
                }
                // Removed ids and acknowledged dependencies are dropped. An id with no stored
                // operation is kept, because its state reads as null.
                val remaining =
                    dependencies(waiting).filter { dependency ->
                        dependency !in removed &&
                            dao.operation(dependency)?.state != "acknowledged"
                    }
                // Only blocked operations can change state here. For example, dependencies [x, y]
                // with x removed and y acknowledged leave an empty list, so the operation becomes
                // pending.
                val nextState =
                    when {
                        waiting.state == "blocked_dependency" && remaining.isEmpty() ->
                            "pending"
                        waiting.state == "blocked_dependency" -> "blocked_dependency"
                        else -> waiting.state
                    }
                // The remaining ids are stored as a JSON array in suppressedDependencies, together
                // with the possibly edited payload.
                dao.putOperation(
                    waiting.copy(
                        payload = payload.toString(),
                        suppressedDependencies = JSONArray(remaining).toString(),
                        state = nextState,
                    ),
                )
            }
        // Editor changes end here, because only folder changes have local rows to restore.
        if (operation.entityType != "folder") return@durable
        if (createdFolder) {
            // The contents of a discarded new folder move to the top level and the folder
            // itself is hidden.
            val parent = dao.folder(operation.entityId) ?: return@durable
            // Only direct child notes and folders move to the top level; deeper descendants keep
            // their own parents.
            dao.notes().filter { it.folderId == parent.id }.forEach {
                dao.putNote(it.copy(folderId = null))
            }
            dao.folders().filter { it.parentId == parent.id }.forEach {
                dao.putFolder(it.copy(parentId = null))
            }
            // The folder row is kept, marked trashRoot, and its tail operation is cleared.
            dao.putFolder(parent.copy(trashRoot = true, tailOperationId = null))
            return@durable
        }
        // Affected folders go back to their server state; without one, a discarded archive
        // or restore is undone locally.
        val operationCleanup = operation.command == "restore"
        // Each folder first drops its tail operation id if that id is the discarded one; a folder
        // with no row is skipped.
        deletionParents.forEach { parentId ->
            val parent = dao.folder(parentId) ?: return@forEach
            dao.putFolder(
                parent.copy(
                    tailOperationId =
                        parent.tailOperationId.takeUnless { it == operationId },
                ),
            )
            val shadow = dao.shadow("folder", parentId)
            if (shadow != null) {
                // With a shadow, its metadata is passed to acceptFolder. The trashRoot fallback
                // runs only for an archive or restore.
                acceptFolder(JSONObject(shadow.metadata))
            } else if (archiveSweep) {
                // The folder is read again so that the tail operation change written just above is
                // not overwritten.
                val current = requireNotNull(dao.folder(parentId))
                dao.putFolder(current.copy(trashRoot = operationCleanup))
            }
        }
        // Notes whose operations were stopped follow the server's archive state, or the
        // reverse of the discarded command when the server has none.
        val affected = cascade.map { it.entityId }.distinct()
        affected.forEach {
            val note = dao.note(it) ?: return@forEach
            // The last entry from unconfirmed sets pendingOpId; with no entry, the note is shown
            // as synced.
            val stillWaiting = unconfirmed(it).lastOrNull()
            val shadow = dao.shadow("note", it)
            dao.putNote(
                note.copy(
                    archived = if (shadow != null) shadow.archived else operationCleanup,
                    pendingOpId = stillWaiting?.operationId,
                    state = if (stillWaiting == null) "synced" else "pending",
                ),
            )
        }
        // Discarding an archive clears its stored trash record.
        if (operation.command == "archive") {
            // The record key is folderTrash: followed by the folder id.
            dao.deleteSyncState("folderTrash:${operation.entityId}")
        }
    }

}
