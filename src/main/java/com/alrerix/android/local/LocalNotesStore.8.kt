/*
 * Keeps an account's local notes and folders in step with remote data, with each public method
 * running as one `db.durable` block. `acceptRemote` and `acceptFolder` always write a remote
 * shadow first, then touch the visible row only when no local work is pending. `acceptPurged`
 * shadows deletions and forgets the entity once nothing local is outstanding. `markConflict` parks
 * an operation and its note in `needs_resolution`, and `resolve` later closes that conflict,
 * either queuing a fresh update or adopting the remote copy. The shared `openInEditor` counts
 * decide whether a new remote body waits instead of replacing the one being edited.
 */
package com.alrerix.android.local

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * `scope` tags every row written here, and `deviceId` is only stamped on the outbox operation that
 * `resolve` creates for "mine".
 */
class LocalNotesStore(
    private val db: NotesDatabase,
    private val scope: AccountScope,
    private val dao: NotesDao,
    private val deviceId: String,
) {
    /** Persists a remote note listing or its committed content. */
    fun acceptRemote(
        remote: JSONObject,
        operationId: String? = null,
        content: String? = null,
        markWaitingDownload: Boolean = false,
    ): NoteRow = db.durable {
        val remoteId = remote.getString("_id")
        val id = localIdFor("note", remoteId, operationId)
        val current = dao.note(id)
        // Prefers the hash the remote reports; with none, it hashes the supplied content, and it
        // stays null when neither exists.
        val expectedHash = remote.stringOrNull("contentHash") ?: content?.let(BodyCodec::hash)
        // Content that does not match the expected hash aborts before any write in this block.
        if (
            content != null &&
            expectedHash != null &&
            BodyCodec.hash(content) != expectedHash
        ) {
            throw IllegalStateException("body_corrupt")
        }
        // New content becomes a stored body; without it the existing body is kept, and null here
        // later yields `download_required`.
        val committedRef = content?.let { putBody(it) } ?: current?.bodyRef
        // A listing-only update keeps the stored hash so it still describes the kept body: current
        // h1, remote h2, no content gives h1.
        val committedHash =
            if (content == null && current?.contentHash != null) current.contentHash else expectedHash

        // The metadata copy never carries the body; its listing is built from content, or reused
        // from the current row when `updatedAt` or the hash still match.
        val metadata = JSONObject(remote.toString()).apply {
            remove("content")
            if (content != null && optJSONObject("listing") == null) {
                put("listing", BodyCodec.listing(content))
            } else if (
                optJSONObject("listing") == null &&
                (
                    current?.updatedAt == remote.optLong("updatedAt") ||
                        (expectedHash != null && current?.contentHash == expectedHash)
                )
            ) {
                // `current` cannot be null here, because both branches of the condition compare
                // against one of its fields with a non-null value.
                JSONObject(current!!.metadata).optJSONObject("listing")?.let { put("listing", it) }
            }
        }
        val metadataJson = metadata.toString()
        // True when the remote reports a different hash than the stored body but sent no body to
        // replace it.
        val changedContentWithoutBody =
            content == null && current?.bodyRef != null &&
                expectedHash != null && expectedHash != current.contentHash
        // In that case the shadow keeps the prior revision (from the old shadow, then the note,
        // else -1) rather than the remote's newer one.
        val shadowMetadata =
            if (changedContentWithoutBody) {
                JSONObject(metadataJson).put(
                    "revision",
                    dao.shadow("note", id)?.metadata?.let { JSONObject(it).opt("revision") }
                        ?: JSONObject(current!!.metadata).opt("revision") ?: -1,
                ).toString()
            } else {
                metadataJson
            }
        val shadowBodyRef = if (changedContentWithoutBody) null else committedRef
        dao.putShadow(
            RemoteShadow(
                scope, "note", id, shadowMetadata, expectedHash, shadowBodyRef,
                isArchived(remote),
            ),
        )
        // Pending local edits win: the shadow is updated, but the visible row is returned
        // unchanged.
        if (current != null && hasLocalChanges(id)) return@durable current
        // A new body for a note open in an editor is only recorded as `remoteWaiting` (hash and
        // origin), so the open text is not swapped underneath it.
        if (
            markWaitingDownload &&
            current?.bodyRef != null &&
            content != null &&
            committedRef != current.bodyRef &&
            (openInEditor[id] ?: 0) > 0
        ) {
            dao.putSyncState(
                SyncState(
                    scope, "remoteWaiting:$id",
                    JSONObject()
                        .put("hash", expectedHash)
                        .put("origin", remote.optString("contentOrigin"))
                        .toString(),
                ),
            )
            return@durable current
        }
        // A remote folder id is turned into its local id when a mapping exists; otherwise the
        // remote id is kept.
        val folderMapping = remote.stringOrNull("folderId")?.let {
            dao.localMapping("folder", it)?.localId ?: it
        }
        val note = NoteRow(
            scope = scope,
            id = id,
            remoteId = remoteId,
            title = remote.optString("title"),
            bodyRef = committedRef,
            contentHash = committedHash,
            preview = remote.optJSONObject("listing")?.optString("preview")
                ?: content?.let(BodyCodec::preview)
                ?: current?.preview
                ?: "",
            metadata = if (
                content == null &&
                current != null &&
                expectedHash != null &&
                expectedHash != current.contentHash
            ) {
                // The remote metadata is kept, but `revision` and `lifecycleRevision` stay at the
                // current values (default 0) until the matching body arrives.
                JSONObject(metadataJson).apply {
                    JSONObject(current.metadata).let { currentMetadata ->
                        put("revision", currentMetadata.opt("revision") ?: 0)
                        put("lifecycleRevision", currentMetadata.opt("lifecycleRevision") ?: 0)
                    }
                }.toString()
            } else {
                metadataJson
            },
            folderId = folderMapping,
            source = remote.stringOrNull("source"),
            icon = remote.stringOrNull("icon"),
            updatedAt = remote.optLong("updatedAt"),
            archived = isArchived(remote),
            sequence = current?.sequence ?: 0,
            acknowledgedSequence = current?.acknowledgedSequence ?: 0,
            tailOperationId = current?.tailOperationId,
            state = when {
                // Example: body present, no content, stored `updatedAt` 100 and remote 120 gives
                // `saved_local`; equal timestamps give `synced`.
                committedRef == null -> "download_required"
                content == null &&
                    (current == null || remote.optLong("updatedAt") != current.updatedAt) -> "saved_local"
                else -> "synced"
            },
            pinned = current?.pinned ?: false,
        )
        dao.putNote(note)
        // Any waiting marker is cleared, since the row now reflects this remote state.
        dao.deleteSyncState("remoteWaiting:$id")
        // The base is only recorded when it matches the stored body, either freshly delivered or
        // with an unchanged hash.
        if (content != null || current?.contentHash == expectedHash) {
            recordBase("note", id, remote)
        }
        // Without content, a title-only search row with empty text is added when `searchTitle`
        // reports 0 for this id and title.
        if (content != null) index(note, content) else if (dao.searchTitle(id, note.title) == 0) dao.putSearch(NoteSearchRow(id, note.title, ""))
        // A receipt keyed `read:remoteId:hash` is written only when a body was actually committed.
        if (committedRef != null && content != null) {
            dao.putReceipt(
                OperationReceipt(
                    scope, "read:$remoteId:$expectedHash", metadataJson,
                    remoteId, expectedHash,
                    note.sequence, System.currentTimeMillis(),
                ),
            )
        }
        note
    }

    /** Shadows a remote purge and forgets the entity once nothing local is pending for it. */
    fun acceptPurged(type: String, id: String, change: JSONObject) = db.durable {
        // Copies the metadata with the change's revisions (`optLong` gives 0 when absent) and a
        // purged flag.
        fun gone(current: String) = JSONObject(current)
            .put("revision", change.optLong("revision"))
            .put("lifecycleRevision", change.optLong("lifecycleRevision"))
            .put("purged", true).toString()
        if (type == "note") {
            // An unknown note or folder makes the purge a no-op.
            val current = dao.note(id) ?: return@durable
            dao.putShadow(RemoteShadow(scope, "note", id, gone(current.metadata), null, null, true))
            if (!hasLocalChanges(id)) {
                forgetPurged(this@LocalNotesStore, setOf(id), emptySet())
            }
        } else {
            val current = dao.folder(id) ?: return@durable
            dao.putShadow(RemoteShadow(scope, "folder", id, gone(current.metadata), null, null, true))
            // A folder is forgotten only when it has no tail operation or that operation is
            // acknowledged.
            if (
                current.tailOperationId == null ||
                dao.operation(current.tailOperationId)?.state == "acknowledged"
            ) {
                forgetPurged(this@LocalNotesStore, emptySet(), setOf(id))
            }
        }
    }

    /**
     * Always shadows the row, but rewrites the folder only when no unacknowledged tail operation
     * exists, keeping local `pinned`, `position` and `visibleFields` (default "tags,audio_url").
     */
    fun acceptFolder(row: JSONObject) = db.durable {
        val remoteId = row.getString("_id")
        val id = dao.localMapping("folder", remoteId)?.localId ?: remoteId
        val current = dao.folder(id)
        dao.putShadow(RemoteShadow(scope, "folder", id, row.toString(), null, null, isArchived(row)))
        if (current?.tailOperationId != null && dao.operation(current.tailOperationId)?.state != "acknowledged") return@durable
        recordBase("folder", id, row)
        dao.putFolder(
            FolderRow(
                scope,
                id,
                remoteId,
                row.optString("name"),
                row.stringOrNull("parentId")?.let { dao.localMapping("folder", it)?.localId ?: it },
                row.toString(),
                isArchived(row),
                current?.tailOperationId,
                current?.pinned ?: false, current?.position ?: 0,
                current?.visibleFields ?: "tags,audio_url",
            ),
        )
    }

    fun markConflict(
        operation: OutboxOperation,
        remote: JSONObject,
        content: String?,
        kind: String = "content",
    ) = db.durable {
        // The remote body is stored only when content came with the conflict.
        val remoteBodyRef =
            content?.let { putBody(it) }
        // Falls back to the note's body, or an empty one, so the conflict always has a base body.
        val baseBodyRef =
            operation.bodyRef
                ?: dao.note(operation.entityId)?.bodyRef
                ?: putBody("")
        val current = requireNotNull(dao.note(operation.entityId))
        // The local title comes from the operation payload, falling back to the note's current
        // title.
        val local = JSONObject(operation.payload).stringOrNull("title") ?: current.title
        // Without a remote `contentHash`, the remote body ref stands in as the conflict's remote
        // hash.
        dao.putConflict(
            NoteConflict(
                scope,
                operation.operationId,
                current.id,
                baseBodyRef,
                remoteBodyRef,
                operation.baseHash,
                local,
                remote.optString("title"),
                remote.stringOrNull("contentHash") ?: remoteBodyRef,
                JSONObject(remote.toString()).apply { remove("content") }.toString(),
                operation.sequence,
                kind,
            ),
        )
        // Both the operation and the note move to `needs_resolution`, with the operation's reason
        // set to the conflict kind.
        dao.putOperation(operation.copy(state = "needs_resolution", reason = kind))
        dao.putNote(current.copy(state = "needs_resolution"))
    }

    fun resolve(
        id: String,
        choice: String,
        copySuffix: String,
        copyLocal: Boolean = true,
    ): NoteRow = db.durable {
        val conflict = requireNotNull(dao.conflict(id))
        val current = requireNotNull(dao.note(id))
        check(choice in setOf("both", "mine", "remote"))
        // Only "both" can proceed without a downloaded remote content revision.
        check(choice == "both" || conflict.kind == "content" && conflict.remoteBodyRef != null) { "remote_unavailable" }
        // Example: conflict sequence 4 and note sequence 6 under "remote" means newer local edits
        // exist, so a titled copy keeps them; "both" always copies.
        if (copyLocal && (choice == "both" || choice == "remote" && current.sequence > conflict.sequence)) {
            createNote(
                "${current.title} $copySuffix",
                body(requireNotNull(current.bodyRef)),
                current.source ?: "manual",
            )
        }
        // Every pending operation for this note is set aside as `rejected_preserved`, so none of
        // them is sent after resolution.
        dao.pending().filter { it.entityId == id }.forEach {
            dao.putOperation(
                it.copy(
                    state = "rejected_preserved",
                    reason = "resolved_locally",
                ),
            )
        }
        dao.putConflict(conflict.copy(resolved = true))
        // "mine" queues a new update based on the remote hash and metadata, so the local body is
        // resent on top of the remote revision.
        if (choice == "mine") {
            val operationId = UUID.randomUUID().toString()
            val sequence = nextSequence(id, current)
            val base = JSONObject(conflict.remoteMetadata)
            recordBase("note", id, base)
            dao.putOperation(
                OutboxOperation(
                    scope,
                    operationId,
                    "note",
                    id,
                    "update",
                    sequence,
                    JSONObject()
                        .put("title", current.title)
                        .put("contentChanged", true).toString(),
                    current.bodyRef,
                    conflict.remoteHash,
                    "[]",
                    UUID.randomUUID().toString(),
                    deviceId,
                ),
            )
            // The editor transaction ties the new sequence and operation to the current base
            // generation; it fails if no base exists.
            val editorBase = requireNotNull(dao.base(id))
            dao.putTransaction(
                EditorTransaction(
                    scope, id, sequence, editorBase.generation,
                    requireNotNull(current.bodyRef), current.title, operationId,
                ),
            )
            return@durable current.copy(sequence = sequence, tailOperationId = operationId, state = "pending").also { dao.putNote(it) }
        }
        // For "both" and "remote" the note adopts the remote title, body and hash, and marks
        // everything up to its current sequence as acknowledged.
        val remote = JSONObject(conflict.remoteMetadata)
        recordBase("note", id, remote)
        // A `missing` conflict archives the note, and a missing remote body leaves it
        // `download_required`.
        val resolved = current.copy(
            title = conflict.remoteTitle,
            bodyRef = conflict.remoteBodyRef,
            contentHash = conflict.remoteHash,
            preview = conflict.remoteBodyRef?.let { body(it) }?.let(BodyCodec::preview) ?: "",
            archived = isArchived(remote) || conflict.kind == "missing",
            acknowledgedSequence = current.sequence,
            tailOperationId = null,
            state = if (conflict.remoteBodyRef == null) "download_required" else "synced",
        )
        dao.putNote(resolved)
        // The search index is rebuilt only when a remote body is available.
        conflict.remoteBodyRef?.let { index(resolved, body(it)) }
        resolved
    }

    companion object {
        /**
         * Open-editor counts per note id are shared by every store instance, and a missing id
         * counts as 0.
         */
        private val openInEditor = ConcurrentHashMap<String, Int>()
    }
}
