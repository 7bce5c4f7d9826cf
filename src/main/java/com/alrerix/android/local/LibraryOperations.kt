/*
 * Applies library edits to locally cached note and folder rows and queues each edit as an outbox
 * operation for later sync. Every operation goes through enqueue, which chains it behind the
 * entity's latest operation through tailOperationId and marks it blocked while unsettled
 * dependencies remain. Folder archive and restore cascade over whole subtrees and record which
 * notes they took. libraryChange snapshots rows before and after a block to build undo and redo
 * entries, which undoLibrary replays through these same mutations. Clipboard, pin order, folder
 * trash records and preferences share sync-state keys written by recordState; public mutations run
 * inside db.durable.
 */
package com.alrerix.android.local

import com.alrerix.android.vault.VaultIds
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Number of history entries kept by trimHistory after each recorded change.
 */
private const val HISTORY_LIMIT = 100

/**
 * Sync-state key under which the pinned order is stored as a JSON array of "type:id" strings.
 */
internal const val PIN_ORDER = "pinOrder"


/**
 * Queues an operation behind the entity's latest one and marks the cached
 * row as pending on it.
 */
internal fun LocalNotesStore.enqueue(
    type: String,
    id: String,
    command: String,
    payload: JSONObject,
    dependencies: List<String> = emptyList(),
): OutboxOperation {
    // Only the row matching the type is loaded; any other type leaves both null, so the operation
    // gets no tail dependency and sequence 1.
    val note = if (type == "note") dao.note(id) else null
    val folder = if (type == "folder") dao.folder(id) else null
    // Explicit dependencies plus the entity's current tail, deduplicated, minus operations already
    // acknowledged; an id with no stored operation is kept. Example: tail "a" acknowledged and
    // dependency "b" pending gives ["b"] and state blocked_dependency.
    val scoped =
        (dependencies + listOfNotNull(note?.tailOperationId, folder?.tailOperationId))
            .distinct()
            .filter { dao.operation(it)?.state != "acknowledged" }
    // The sequence is the note's sequence plus one, so it counts up per note; folders always get
    // 1. Body reference and content hash are copied from the note at queue time.
    val operation =
        OutboxOperation(
            scope,
            UUID.randomUUID().toString(),
            type,
            id,
            command,
            (note?.sequence ?: 0L) + 1L,
            payload.toString(),
            note?.bodyRef,
            note?.contentHash,
            JSONArray(scoped).toString(),
            UUID.randomUUID().toString(),
            deviceId,
            if (scoped.isEmpty()) {
                "pending"
            } else {
                "blocked_dependency"
            },
        )
    // The operation is stored before the row is rewritten, so the new tail always names a stored
    // operation.
    dao.putOperation(operation)
    // A note gets the new sequence and tail and is marked pending; a folder only gets its tail
    // moved.
    note?.let {
        dao.putNote(
            it.copy(
                sequence = operation.sequence,
                tailOperationId = operation.operationId,
                status = "pending",
            ),
        )
    }
    folder?.let {
        dao.putFolder(
            it.copy(
                tailOperationId = operation.operationId,
            ),
        )
    }
    return operation
}

/** Renaming touches only the title; a blank title keeps the current one. */
fun LocalNotesStore.renameNote(
    id: String,
    title: String,
): Int = db.durable {
    // A missing note fails with IllegalArgumentException and an archived one with
    // IllegalStateException, before anything is queued.
    val note = requireNotNull(dao.note(id))
    check(!note.archived)
    // The title is trimmed, and a blank one falls back to the current title: "  " keeps it, " Plan
    // " sends "Plan".
    enqueue("note", id, "update", JSONObject().put("title", title.trim().ifBlank { note.title }))
    // Re-read after enqueue because enqueue rewrote the row's tail and sequence; copying the
    // earlier row would undo that.
    val local = requireNotNull(dao.note(id))
    dao.putNote(local.copy(title = title.trim().ifBlank { note.title }))
    // The function's Int result is whatever dao.searchTitle returns for the final title.
    dao.searchTitle(id, title.trim().ifBlank { note.title })
}

fun LocalNotesStore.moveNotes(
    ids: Set<String>,
    folderId: String?,
): Unit = db.durable {
    // The dependencies for the target folder are computed once and attached to every note's
    // update.
    val parentChain = folderDependency(folderId)
    ids.forEach { id ->
        val note = requireNotNull(dao.note(id))
        check(!note.archived)
        // A null target is sent as JSON null, filing the note at the root.
        enqueue("note", id, "update", JSONObject().put("folderId", folderId ?: JSONObject.NULL), parentChain)
        // Re-read so the tail written by enqueue is kept.
        val local = requireNotNull(dao.note(id))
        dao.putNote(local.copy(folderId = folderId))
    }
}

fun LocalNotesStore.updateFolder(
    id: String,
    name: String? = null,
    parentId: String? = null,
    move: Boolean = false,
): Unit = db.durable {
    // Archived folders and system mirror folders are refused with "folder_unavailable".
    val folder = requireNotNull(dao.folder(id))
    check(!folder.archived && !JSONObject(folder.metadata).optBoolean("isSystemMirror")) { "folder_unavailable" }
    val payload = JSONObject()
    // A null name leaves the name unchanged; a blank one fails with IllegalArgumentException.
    name?.let {
        require(it.isNotBlank())
        payload.put("name", it.trim())
    }
    // parentId is used only when move is true, and a move with a null parentId files the folder at
    // the root.
    if (move) {
        // folderTree includes the folder itself, so moving a folder into itself or any descendant
        // fails with "folder_cycle".
        check(parentId !in folderTree(id)) { "folder_cycle" }
        payload.put("parentId", parentId ?: JSONObject.NULL)
    }
    // Only a move waits on the new parent's chain; a rename waits only on the folder's own tail.
    enqueue("folder", id, "update", payload, if (move) folderDependency(parentId) else emptyList())
    val local = requireNotNull(dao.folder(id))
    dao.putFolder(local.copy(name = name?.trim() ?: folder.name, parentId = if (move) parentId else folder.parentId))
}

/**
 * Collects the root and all its descendants by repeated passes over every folder, adding any
 * folder whose parent is already collected, until a pass adds nothing. Example: A, C (child of B),
 * B (child of A) listed in that order: pass one adds B, pass two adds C, pass three adds nothing.
 * A missing root fails with IllegalArgumentException.
 */
fun LocalNotesStore.folderTree(root: String): Set<String> {
    requireNotNull(dao.folder(root))
    val all = dao.folders()
    val seen = linkedSetOf(root)
    var changed = true
    while (changed) {
        changed = false
        all.forEach { folder ->
            if (folder.parentId in seen && seen.add(folder.id)) changed = true
        }
    }
    return seen
}

/** Folders own the trash lifecycle of everything filed under them. */
fun LocalNotesStore.archiveFolder(
    id: String,
    archived: Boolean = true,
): Unit = db.durable {
    // Restoring walks every ancestor and keeps the highest archived one. Example: A archived, B
    // archived, C inside B; restoring C sets root to B, then to A, and restores A instead.
    if (!archived) {
        // A folder inside a still-archived ancestor is restored through the
        // top-most archived ancestor instead.
        var root = id
        var parent = dao.folder(id)?.parentId?.let(dao::folder)
        while (parent != null) {
            if (parent.archived) root = parent.id
            parent = parent.parentId?.let(dao::folder)
        }
        // The recursive call finds no archived ancestor above A, so it recurses at most once.
        if (root != id) return@durable archiveFolder(root, false)
    }
    // The tree covers every descendant folder, and notes are taken from anywhere in it.
    val tree = folderTree(id)
    val folders = dao.folders().filter { it.id in tree }
    // A single system mirror folder anywhere in the subtree blocks the whole archive or restore.
    check(folders.none { JSONObject(it.metadata).optBoolean("isSystemMirror") }) { "folder_unavailable" }
    val notes = dao.notes().filter { it.folderId in tree }
    // A subtree restore replays only what this archive took itself, so an
    // item deleted separately while the folder sat in trash stays deleted.
    val cascaded =
        if (archived) {
            // Notes already in trash are left out, so a note deleted on its own before the folder
            // stays deleted after a restore.
            notes.filterNot { it.archived }.map { it.id }
        } else {
            // A restore with no recorded list brings back no notes, only folders.
            dao.syncState("folderTrash:$id")?.value?.let { value ->
                JSONArray(value).let { array -> (0 until array.length()).map(array::getString) }
            } ?: emptyList()
        }
    if (archived) {
        // The record under this folder's id replaces any earlier record for the same folder.
        cascaded.forEach { archive(it) }
        // The notes taken into trash are recorded so a restore brings back exactly these.
        recordState("folderTrash:$id", JSONArray(cascaded).toString())
    }
    // One folder operation covers the whole subtree, listing its folder ids under "_folders". Note
    // tails are read again from the dao because archiving the notes just moved them, while the
    // notes list still holds the older rows.
    val operation =
        enqueue(
            "folder",
            id,
            if (archived) "archive" else "restore",
            JSONObject().put("_folders", JSONArray(folders.map { it.id })),
            folders.mapNotNull { it.tailOperationId } + notes.mapNotNull { dao.note(it.id)?.tailOperationId },
        )
    // Every folder in the subtree takes the archived flag and now chains behind this operation.
    folders.forEach { dao.putFolder(it.copy(archived = archived, tailOperationId = operation.operationId)) }
    if (!archived) {
        // Only notes this archive took into trash come back.
        cascaded.forEach { noteId -> dao.note(noteId)?.takeIf { it.archived }?.let { restoreNoteOnly(noteId) } }
    }
}

/** Restores the note where it is filed. */
private fun LocalNotesStore.restoreNoteOnly(id: String) {
    // The restore waits on the chain of the folder the note is filed in, so it is sent after that
    // folder's own pending work.
    val note = requireNotNull(dao.note(id))
    enqueue("note", id, "restore", JSONObject(), folderDependency(note.folderId))
    val local = requireNotNull(dao.note(id))
    dao.putNote(local.copy(archived = false))
}

/**
 * Returns true only when the note had to be moved to the root, false when it was restored in place
 * or was not in trash.
 */
fun LocalNotesStore.restoreNote(id: String): Boolean =
    db.durable {
        val note = requireNotNull(dao.note(id))
        if (!note.archived) return@durable false
        // A note filed under a still-archived folder comes back at the root.
        val nestedArchived =
            generateSequence(note.folderId) { dao.folder(it)?.parentId }
                .mapNotNull(dao::folder)
                .any { it.archived }
        if (!nestedArchived) {
            restoreNoteOnly(id)
            return@durable false
        }
        // Two operations are queued; the update chains behind the restore through the tail, so the
        // server restores before refiling.
        enqueue("note", id, "restore", JSONObject())
        enqueue("note", id, "update", JSONObject().put("folderId", JSONObject.NULL))
        val local = requireNotNull(dao.note(id))
        dao.putNote(local.copy(folderId = null, archived = false))
        true
    }

/** Deletes a trashed note or folder subtree for good. */
fun LocalNotesStore.purgeEntity(
    type: String,
    id: String,
): Unit = db.durable {
    // Only "note" and "folder" are accepted; anything else fails with IllegalArgumentException.
    require(type in setOf("note", "folder"))
    // For a folder this also fails when the folder is missing, before the trash check.
    val folders = if (type == "folder") folderTree(id) else emptySet()
    if (type == "note") {
        // Only entities in trash can be purged; others fail with "not_in_trash".
        check(requireNotNull(dao.note(id)).archived) { "not_in_trash" }
    } else {
        check(requireNotNull(dao.folder(id)).archived) { "not_in_trash" }
    }
    // For a folder, every note filed in the subtree is a target, whatever its own archived flag.
    val targets =
        if (type == "note") setOf(id) else dao.notes().filter { it.folderId in folders }.map { it.id }.toSet()
    // No remote id on the entity or anything in its subtree means none of it was ever acknowledged
    // by the server, so the purge is handled entirely on the device.
    val known =
        if (type == "note") {
            dao.note(id)?.remoteId
        } else {
            (folders.mapNotNull { dao.folder(it)?.remoteId } + targets.mapNotNull { dao.note(it)?.remoteId }).firstOrNull()
        }
    if (known == null) {
        // Device-local: the entity never reached the server, so its queued
        // work is settled here and the rows are dropped.
        dao.pending().forEach { operation ->
            check(
                operation.state != "sending" ||
                    (operation.entityId !in targets && operation.entityId !in folders),
            ) { "sync_in_progress" }
        }
        // Remaining work for the affected rows is settled as "rejected_preserved" with
        // "resolved_locally", which also keeps it out of purges().
        dao.pending().filter { it.entityId in targets || it.entityId in folders }.forEach {
            dao.putOperation(it.copy(state = "rejected_preserved", lastError = "resolved_locally"))
        }
        // The note and folder rows are deleted outright; no purge operation is queued.
        forgetPurged(targets, folders)
        return@durable
    }
    // A refused purge is retried as it is; otherwise a new purge is queued.
    val refused = purges().filter { it.entityType == type && it.entityId == id && it.state in REFUSED_PURGE }
    // A refused purge for the same entity is reset to pending, due immediately and with its error
    // cleared, instead of queueing a duplicate.
    if (refused.isNotEmpty()) {
        refused.forEach { dao.putOperation(it.copy(state = "pending", retryAt = 0L, lastError = null)) }
    } else {
        enqueue(type, id, "purge", JSONObject())
    }
}

/**
 * Deletes note rows with their search entries, then folder rows; the outbox operations for them
 * are left as they are.
 */
internal fun LocalNotesStore.forgetPurged(
    notes: Set<String>,
    folders: Set<String>,
) {
    notes.forEach {
        dao.deleteNote(it)
        dao.deleteSearch(it)
    }
    folders.forEach(dao::deleteFolder)
}

/**
 * Queued purge operations, excluding those already settled on the device.
 */
private fun LocalNotesStore.purges(): List<OutboxOperation> =
    dao.pending().filter { it.command == "purge" && it.lastError != "resolved_locally" }

/** Entities with a purge still under way, as "type:id" keys. */
fun LocalNotesStore.purging(): Set<String> = purges().filter { it.state !in REFUSED_PURGE }.map { "${it.entityType}:${it.entityId}" }.toSet()

/** Refused purges by "type:id", with their recorded reason. */
fun LocalNotesStore.refusedPurges(): Map<String, String> =
    purges()
        .filter { it.state in REFUSED_PURGE }
        .associate { "${it.entityType}:${it.entityId}" to (it.lastError ?: it.state) }

/** Settles a refused purge as discarded. */
fun LocalNotesStore.dropRefusedPurge(
    type: String,
    id: String,
): Unit = db.durable {
    // Matching refused purges are marked acknowledged with "discarded"; the entity rows themselves
    // are not touched.
    purges().filter { it.entityType == type && it.entityId == id && it.state in REFUSED_PURGE }
        .forEach {
            dao.putOperation(it.copy(state = "acknowledged", lastError = "discarded"))
        }
}

fun LocalNotesStore.pinEntity(
    type: String,
    id: String,
    pinned: Boolean,
): Unit = db.durable {
    // Only "note" and "folder" are accepted; the pin is queued before the local row is changed.
    require(type in setOf("note", "folder"))
    enqueue(type, id, "pin", JSONObject().put("pinned", pinned))
    if (type == "note") {
        val local = requireNotNull(dao.note(id))
        dao.putNote(local.copy(pinned = pinned))
    } else {
        val local = requireNotNull(dao.folder(id))
        dao.putFolder(local.copy(pinned = pinned))
    }
    // A newly pinned entity joins the end of the pinned order; an unpinned one leaves it.
    val entity = "$type:$id"
    // Example: order [note:a, folder:b], pinning note:c gives [note:a, folder:b, note:c]; pinning
    // note:a again moves it to the end; unpinning removes it.
    savePinOrder(pinOrder().filterNot { it == entity } + listOfNotNull(entity.takeIf { pinned }))
}

/** The arranged sequence of the pinned block, as "type:id" entries. */
fun LocalNotesStore.pinOrder(): List<String> =
    dao.syncState(PIN_ORDER)?.value?.takeIf(String::isNotBlank)?.let { value ->
        JSONArray(value).let { array -> (0 until array.length()).map(array::getString) }
    } ?: emptyList()

/**
 * Duplicates are dropped on save, keeping each entry's first place.
 */
private fun LocalNotesStore.savePinOrder(keys: List<String>) = recordState(PIN_ORDER, JSONArray(keys.distinct()).toString())

/**
 * Moves one entity within the pinned block, relative to its neighbour in
 * [order]: after the previous entry, or before the second when it comes first.
 */
fun LocalNotesStore.movePinned(
    order: List<String>,
    moved: String,
): Unit = db.durable {
    // The order must hold 2 to 500 distinct entries including the moved one, otherwise
    // IllegalArgumentException.
    require(order.size in 2..500 && order.distinct() == order && moved in order)
    // Example: [x, m, y] with m moved anchors on x with "after"; [m, x, y] anchors on x with
    // "before".
    val anchorIndex = order.indexOf(moved)
    val (anchor, edge) =
        if (anchorIndex > 0) {
            order[anchorIndex - 1] to "after"
        } else {
            order[1] to "before"
        }
    // Both the moved entry and its anchor must be live and pinned, otherwise "not_pinned".
    val (type, id) = resolvePinnedRow(moved)
    val (anchorType, anchorId) = resolvePinnedRow(anchor)
    // The move waits for the anchor's latest operation.
    val anchorDependency =
        if (anchorType == "note") dao.note(anchorId)?.tailOperationId else dao.folder(anchorId)?.tailOperationId
    // The operation belongs to the moved entity and also waits on the anchor's latest operation.
    enqueue(
        type,
        id,
        "pinMove",
        JSONObject().put("targetType", anchorType).put("targetId", anchorId).put("edge", edge),
        listOfNotNull(anchorDependency),
    )
    // The stored order becomes the given order followed by stored entries it does not list, so
    // pins missing from the gesture are kept at the end.
    savePinOrder(order.toList() + pinOrder().filterNot { it in order })
}

private fun LocalNotesStore.resolvePinnedRow(entity: String): Pair<String, String> {
    // Splits at the first colon only, so an id may itself contain colons; a value without a colon
    // fails with IllegalArgumentException.
    val (type, id) = entity.split(":", limit = 2).also { require(it.size == 2) }
    // An unknown type or missing row gives null and fails the check below.
    val pinned =
        when (type) {
            "note" -> dao.note(id)?.let { !it.archived && it.pinned }
            "folder" -> dao.folder(id)?.let { !it.archived && it.pinned }
            else -> null
        }
    // Every entry must be a live, pinned row.
    check(pinned == true) { "not_pinned" }
    return type to id
}

/** Reorders sibling folders; the positions follow the order of [ids]. */
fun LocalNotesStore.reorderFolders(ids: List<String>): Unit =
    db.durable {
        // The list must hold 1 to 200 distinct ids; every id must exist.
        require(ids.isNotEmpty() && ids.size <= 200 && ids.distinct() == ids)
        val folders = ids.map { requireNotNull(dao.folder(it)) }
        // All folders must be live, not system mirrors and share the first folder's parent,
        // otherwise IllegalStateException.
        check(
            folders.all {
                !it.archived && it.parentId == folders.first().parentId &&
                    !JSONObject(it.metadata).optBoolean("isSystemMirror")
            },
        )
        // Vault folders take their position locally but stay out of the sent order.
        val owned = folders.filterNot { VaultIds.isVault(it.id) }
        val operation =
            if (owned.isEmpty()) {
                null
            } else {
                val sentIds = owned.map { it.id }
                // The reorder is queued against the first owned folder and waits on every owned
                // folder's tail; nothing is queued when all are vault folders.
                enqueue(
                    "folder",
                    owned.first().id,
                    "reorder",
                    JSONObject().put("orderedIds", JSONArray(sentIds)),
                    owned.mapNotNull { it.tailOperationId },
                )
            }
        // Positions follow list indexes, vault folders included. Example: [v1, a, b] gives
        // positions 0, 1, 2 while the operation sends [a, b]; vault folders keep their own tail.
        folders.forEachIndexed { index, folder ->
            val opId = if (folder in owned) operation?.operationId else folder.tailOperationId
            dao.putFolder(
                folder.copy(
                    tailOperationId = opId,
                    position = index,
                ),
            )
        }
    }

/**
 * Strips vault folders from queued folder reorders that carry no envelope.
 * One left with nothing to send is settled locally.
 */
fun LocalNotesStore.repairVaultReorders(): Unit =
    db.durable {
        // Only folder reorders whose entity id is a vault folder and that have no envelope are
        // rewritten.
        dao.pending()
            .filter { it.command == "reorder" && it.entityType == "folder" && VaultIds.isVault(it.entityId) && it.envelope == null }
            .forEach { operation ->
                val ids =
                    JSONObject(operation.payload).getJSONArray("orderedIds").let { ids ->
                        (0 until ids.length()).map { ids.getString(it) }
                    }.filterNot { VaultIds.isVault(it) }
                // Example: [v1, a, b] becomes entity a with [a, b] and is retried from scratch
                // with attempts and delay reset; [v1] alone is acknowledged as resolved locally.
                dao.putOperation(
                    when {
                        ids.isEmpty() ->
                            operation.copy(state = "acknowledged", lastError = "resolved_locally")
                        else ->
                            operation.copy(
                                entityId = ids.first(),
                                payload = JSONObject().put("orderedIds", JSONArray(ids)).toString(),
                                state = "pending",
                                attempt = 0,
                                retryAt = 0L,
                                lastError = null,
                            )
                    },
                )
            }
    }

/** Stores which optional fields a folder shows, as a sorted comma list. */
fun LocalNotesStore.setVisibleFields(
    id: String,
    fields: Set<String>,
): Unit = db.durable {
    // Only "tags" and "audio_url" are allowed; sorting makes {tags, audio_url} always
    // "audio_url,tags". This stays local: nothing is queued.
    require(fields.all { it in setOf("tags", "audio_url") })
    val local = requireNotNull(dao.folder(id))
    dao.putFolder(local.copy(visibleFields = fields.sorted().joinToString(",")))
}

/**
 * Serialises every note and folder with the fields undo tracks; a missing source reads as
 * "manual", and visible fields are normalised the same way setVisibleFields writes them, so rows
 * can be compared by their strings.
 */
private fun LocalNotesStore.snapshot(): JSONObject =
    JSONObject()
        .put(
            "notes",
            JSONArray(
                dao.notes().map {
                    JSONObject()
                        .put("id", it.id)
                        .put("title", it.title)
                        .put("bodyRef", it.bodyRef ?: JSONObject.NULL)
                        .put("folderId", it.folderId ?: JSONObject.NULL)
                        .put("source", it.source ?: "manual")
                        .put("archived", it.archived)
                        .put("pinned", it.pinned)
                },
            ),
        ).put(
            "folders",
            JSONArray(
                dao.folders().map {
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("parentId", it.parentId ?: JSONObject.NULL)
                        .put("archived", it.archived)
                        .put("pinned", it.pinned)
                        .put("position", it.position)
                        .put(
                            "visibleFields",
                            it.visibleFields.split(",").filter(String::isNotEmpty).sorted().joinToString(","),
                        )
                },
            ),
        )

/**
 * Converts a JSONArray whose elements are all objects into a list, failing on any other element.
 */
private fun JSONArray.rows(): List<JSONObject> = (0 until length()).map(this::getJSONObject)

/**
 * Runs [block] and records the library rows it changed as one undoable
 * entry. [undoLibrary] replays an entry through the normal mutations.
 */
fun <T> LocalNotesStore.libraryChange(block: () -> T): T =
    db.durable {
        // Both snapshots are taken inside the same durable block as the change itself.
        val before = snapshot()
        val result = block()
        val after = snapshot()
        val undo = JSONObject()
        val redo = JSONObject()
        listOf("notes", "folders").forEach { list ->
            val old = before.getJSONArray(list).rows().associateBy { it.getString("id") }
            val new = after.getJSONArray(list).rows().associateBy { it.getString("id") }
            // A row counts as changed when it is new or its serialised form differs; rows present
            // before but gone after are not recorded.
            val changed = new.keys.filter { old[it]?.toString() != new[it]?.toString() }
            // An item created by the block is undone by archiving it.
            undo.put(
                list,
                JSONArray(
                    changed.map {
                        // A row that did not exist before is undone by an archived copy of its new
                        // state.
                        old[it] ?: JSONObject(new.getValue(it).toString()).put("archived", true)
                    },
                ),
            )
            redo.put(list, JSONArray(changed.map { new.getValue(it) }))
        }
        // No-op changes must not displace undoable history.
        if (undo.toString() != redo.toString()) {
            // Recording discards history bodies, drops every redoable entry, stores the new entry
            // and then trims history to HISTORY_LIMIT entries.
            dao.discardHistoryBodies()
            // A fresh change drops the redoable branch.
            dao.discardRedo()
            dao.putHistory(
                LibraryHistory(
                    before = undo.toString(),
                    after = redo.toString(),
                ),
            )
            dao.trimHistory(HISTORY_LIMIT)
        }
        result
    }

/**
 * Undoes the latest change, or with [redo] redoes the latest undone one;
 * [entryId] picks a specific entry instead. Refused when the library no
 * longer matches the state the entry left behind.
 */
fun LocalNotesStore.undoLibrary(
    redo: Boolean = false,
    entryId: Long? = null,
): Unit = db.durable {
    val entry =
        if (entryId != null) {
            // A chosen entry must be undone for redo and not undone for undo; otherwise, or with
            // no entry at all, "history_empty" is thrown.
            dao.history(entryId)?.takeIf { it.undone == redo }
        } else {
            if (redo) dao.redo() else dao.undo()
        } ?: throw IllegalArgumentException("history_empty")
    // from holds the rows to apply and to holds the rows the entry expects to be live now.
    val from = JSONObject(if (redo) entry.after else entry.before)
    val to = JSONObject(if (redo) entry.before else entry.after)
    // Every expected row must still match the live row exactly, otherwise "history_changed" and
    // nothing is replayed.
    val live = snapshot()
    listOf("notes", "folders").forEach { list ->
        val now = live.getJSONArray(list).rows().associateBy { it.getString("id") }
        to.getJSONArray(list).rows().forEach { expected ->
            check(now[expected.getString("id")]?.toString() == expected.toString()) { "history_changed" }
        }
    }
    // Folders come out of trash first, so notes and subfolders can be replayed into them.
    from.getJSONArray("folders").rows()
        .filterNot { it.getBoolean("archived") }
        .forEach { folder ->
            dao.folder(folder.getString("id"))?.takeIf { it.archived }?.let { local ->
                archiveFolder(local.id, archived = false)
            }
        }
    // For live folders, a name or parent difference is replayed as one move, then pin state, then
    // visible fields, which are always rewritten.
    from.getJSONArray("folders").rows().filterNot { it.getBoolean("archived") }.forEach { folder ->
        val id = folder.getString("id")
        val local = requireNotNull(dao.folder(id))
        if (local.name != folder.getString("name") ||
            local.parentId != folder.stringOrNull("parentId")
        ) {
            updateFolder(id, folder.getString("name"), folder.stringOrNull("parentId"), move = true)
        }
        if (local.pinned != folder.getBoolean("pinned")) pinEntity("folder", id, folder.getBoolean("pinned"))
        setVisibleFields(id, folder.getString("visibleFields").split(",").filter(String::isNotEmpty).toSet())
    }
    // An archived note accepts no edits, so it is restored before its content is replayed.
    from.getJSONArray("notes").rows().forEach { note ->
        val id = note.getString("id")
        val local = requireNotNull(dao.note(id))
        // Each step is applied only when the live value differs, so replay queues no redundant
        // operations.
        if (local.archived && !note.getBoolean("archived")) restoreNote(id)
        if (local.title != note.getString("title")) renameNote(id, note.getString("title"))
        if (local.folderId != note.stringOrNull("folderId")) {
            moveNotes(setOf(id), note.stringOrNull("folderId"))
        }
        if (local.pinned != note.getBoolean("pinned")) pinEntity("note", id, note.getBoolean("pinned"))
        // Re-read because the steps above rewrote the row; archiving comes last since an archived
        // note accepts no edits.
        val current = requireNotNull(dao.note(id))
        if (!current.archived && note.getBoolean("archived")) archive(id)
    }
    // Folders go back to trash only after their notes and subfolders are settled.
    from.getJSONArray("folders").rows().filter { it.getBoolean("archived") }.forEach { folder ->
        dao.folder(folder.getString("id"))?.takeIf { !it.archived }?.let { archiveFolder(folder.getString("id")) }
    }
    // A level is reordered only when some sibling no longer holds its recorded place.
    from.getJSONArray("folders").rows().filterNot { it.getBoolean("archived") }.groupBy { it.stringOrNull("parentId") }
        .forEach { (_, siblings) ->
            if (siblings.any { dao.folder(it.getString("id"))?.position != it.getInt("position") }) {
                // Reorders all live siblings by recorded position; siblings not in the entry have
                // a null key and sort first. Example: recorded b=0, a=1 plus unrecorded c gives
                // [c, b, a].
                reorderFolders(
                    dao.folders().filter { !it.archived && it.parentId == siblings.first().stringOrNull("parentId") }
                        .sortedBy { siblings.firstOrNull { row -> row.getString("id") == it.id }?.getInt("position") }
                        .map { it.id },
                )
            }
        }
    // The entry's undone flag flips, so the same entry can be redone or undone next.
    dao.historyState(entry.id, !redo)
}

fun LocalNotesStore.copyEntities(
    noteIds: Set<String>,
    folderIds: Set<String>,
    cut: Boolean,
): Unit = db.durable {
    // Each chosen folder brings its whole subtree.
    val folders = folderIds.flatMap { folderTree(it) }.toSet()
    val snapshot = snapshot()
    // A note is copied when named directly or filed in a chosen subtree, and only when not in
    // trash.
    val notes =
        snapshot.getJSONArray("notes").rows().filter {
            (it.getString("id") in noteIds || it.stringOrNull("folderId") in folders) && !it.getBoolean("archived")
        }
    snapshot.put("notes", JSONArray(notes))
    // Each copied note carries its metadata along as attributes.
    snapshot.getJSONArray("notes").rows().forEach { note ->
        note.put("attributes", JSONObject(requireNotNull(dao.note(note.getString("id"))).metadata))
    }
    snapshot.put("folders", JSONArray(snapshot.getJSONArray("folders").rows().filter { it.getString("id") in folders && !it.getBoolean("archived") }))
    // Roots mark which folders are pasted at the target; the scope key ties the clipboard to this
    // account.
    snapshot.put("roots", JSONArray(folderIds.toList())).put("cut", cut).put("scope", scope.key())
    // A copy requires every note to have a body reference, otherwise "body_unavailable"; a cut
    // allows notes without one.
    val refs = snapshot.getJSONArray("notes").rows().mapNotNull { row -> row.stringOrNull("bodyRef").also { require(cut || it != null) { "body_unavailable" } } }
    // For a copy each body is fetched through body() before the clipboard is stored.
    if (!cut) refs.forEach { body(it) }
    // The clipboard's bodies are kept like history bodies, replacing those of
    // the previous clipboard.
    dao.clearClipboardBodies()
    dao.putHistoryBodies(refs.distinct().map { HistoryBody(-1L, it) })
    recordState("clipboard", snapshot.toString())
}

/** A cut is pasted by moving; a copy is pasted as new folders and notes. */
fun LocalNotesStore.pasteEntities(
    parentId: String?,
    suffix: String,
): Unit = db.durable {
    // A missing clipboard fails with IllegalArgumentException; a clipboard from another account
    // fails with "account_mismatch".
    val snapshot = JSONObject(requireNotNull(dao.syncState("clipboard")).value)
    check(snapshot.getString("scope") == scope.key()) { "account_mismatch" }
    folderDependency(parentId)
    val roots = snapshot.getJSONArray("roots").let { array -> (0 until array.length()).map(array::getString).toSet() }
    val folders = snapshot.getJSONArray("folders").rows()
    val notes = snapshot.getJSONArray("notes").rows()
    // A cut cannot be pasted into one of its own folders ("folder_cycle").
    if (snapshot.getBoolean("cut")) {
        if (parentId != null) {
            check(parentId !in folders.map { it.getString("id") }) { "folder_cycle" }
        }
        // Moving the root folders carries their subfolders and notes along, so only notes outside
        // the copied folders are moved separately.
        roots.forEach { updateFolder(it, name = null, parentId = parentId, move = true) }
        moveNotes(
            notes.filter { it.stringOrNull("folderId") !in folders.map { folder -> folder.getString("id") } }
                .map { it.getString("id") }.toSet(),
            parentId,
        )
        // The clipboard is cleared, so a cut can be pasted once.
        recordState("clipboard", "")
        dao.clearClipboardBodies()
    } else {
        val folderMap = mutableMapOf<String, String>()
        val pending = folders.toMutableList()
        // Folders are created level by level: a folder is ready once it is a root or its parent
        // copy exists. Example: roots {A} with B under A and C under B takes three passes; a pass
        // with nothing ready fails with "folder_cycle".
        while (pending.isNotEmpty()) {
            val ready =
                pending.filter {
                    it.getString("id") in roots || it.stringOrNull("parentId") in folderMap
                }
            check(ready.isNotEmpty()) { "folder_cycle" }
            ready.forEach { folder ->
                val root = folder.getString("id") in roots
                val copy =
                    createFolder(folder.getString("name") + if (root) " $suffix" else "", if (root) parentId else folderMap[folder.stringOrNull("parentId")])
                setVisibleFields(copy.id, folder.getString("visibleFields").split(",").filter(String::isNotEmpty).toSet())
                folderMap[folder.getString("id")] = copy.id
            }
            pending.removeAll(ready.toSet())
        }
        notes.forEach { note ->
            val name = note.getString("title") + if (note.stringOrNull("folderId") in folderMap) "" else " $suffix"
            createNote(
                name,
                body(requireNotNull(note.stringOrNull("bodyRef"))),
                // An unknown source falls back to manual.
                source = note.getString("source").takeIf { it in setOf("manual", "dictation", "live", "transcription", "reader") } ?: "manual",
                folderId = folderMap[note.stringOrNull("folderId")] ?: parentId,
                // Copied attributes go with the new note.
                attributes = note.optJSONObject("attributes"),
            )
        }
    }
}

/** Accepted preferences change render state only, never transport state. */
fun LocalNotesStore.acceptPreferences(prefs: JSONObject): Unit =
    db.durable {
        // Preferences are always stored, even when nothing else changes.
        recordState("preferences", prefs.toString())
        // Queued work decides which local state must not be overwritten by the remote preferences.
        val pinGesture = dao.pending()
        // Entities whose pin or folder order is still queued keep their local state.
        val confirmedNotes = pinGesture.filter { it.command == "pin" }.map { it.entityId }.toSet()
        // Every folder id listed in a queued reorder keeps its local position below.
        val locallyOrdered =
            pinGesture.filter { it.command == "reorder" }.flatMap { operation ->
                JSONObject(operation.payload).getJSONArray("orderedIds").let { ids ->
                    (0 until ids.length()).map(ids::getString)
                }
            }.toSet()
        val favoriteRefs =
            prefs.optJSONArray("favoriteFolderIds")?.let { refs -> (0 until refs.length()).map(refs::getString) }
        val favorites = favoriteRefs?.toSet()
        val folderOrder = prefs.optJSONObject("folderOrder")

        fun isPinnedHere(row: String): Boolean {
            val entity = row.substringAfter(':')
            return when (row.startsWith("note:")) {
                true -> dao.note(entity)?.pinned == true
                false -> dao.folder(entity)?.pinned == true
            }
        }

        // The favorites' order becomes the pinned order, unless a pinned move is still queued.
        if (favoriteRefs != null && pinGesture.none { it.command == "pinMove" }) {
            val noteRef = dao.notes().mapNotNull { row -> row.remoteId?.let { it to row.id } }.toMap()
            val folderRef = dao.folders().mapNotNull { row -> row.remoteId?.let { it to row.id } }.toMap()
            // "entity:note:<remote id>" refers to a note and any other value is read as a folder
            // remote id; refs with no local row are dropped.
            val mirrored =
                favoriteRefs.mapNotNull { stable ->
                    when {
                        stable.startsWith("entity:note:") -> {
                            noteRef[stable.removePrefix("entity:note:")]?.let { "note:$it" }
                        }
                        else -> folderRef[stable]?.let { "folder:$it" }
                    }
                }
            // Rows with a queued pin keep their local membership.
            val keep =
                pinOrder().filter { row ->
                    row.substringAfter(':') in confirmedNotes && isPinnedHere(row)
                }
            // Mirrored entries with a queued pin that are unpinned locally are left out.
            savePinOrder(
                mirrored.filterNot { row ->
                    row.substringAfter(':') in confirmedNotes && !isPinnedHere(row)
                } + keep,
            )
        }
        // Notes take their pin state from the favorites unless a pin for them is queued.
        favorites?.let { refs ->
            dao.notes().forEach { note ->
                val pinned = if (note.id in confirmedNotes) note.pinned else "entity:note:${note.remoteId}" in refs
                if (pinned != note.pinned) dao.putNote(note.copy(pinned = pinned))
            }
        }
        // Folders are only touched when favorites or a folder order were sent.
        if (favorites == null && folderOrder == null) return@durable
        val folders = dao.folders()
        val parentOf = folders.associate { it.id to it.remoteId }
        folders.forEach { folder ->
            val pinned =
                if (favorites != null && folder.id !in confirmedNotes) folder.remoteId in favorites else folder.pinned
            // Top-level folders read the "root" list; others read the list under their parent's
            // remote id, and a parent without one gives no list.
            val key = if (folder.parentId == null) "root" else parentOf[folder.parentId]
            val ordered =
                key?.let { folderOrder?.optJSONArray(it) }?.let { array -> (0 until array.length()).map(array::getString) }
                    ?: emptyList()
            // Folders with a queued reorder keep their local position; the
            // others follow the remote arrangement where it lists them.
            val position =
                when {
                    folder.id in locallyOrdered -> {
                        folder.position
                    }
                    else -> {
                        // Example: remote list [r2, r1] puts r1 at position 1; a folder missing
                        // from the list keeps its position.
                        ordered.indexOf(folder.remoteId).takeIf { it >= 0 } ?: folder.position
                    }
                }
            // Rows are written only when pin state or position actually changes.
            if (pinned != folder.pinned || position != folder.position) {
                dao.putFolder(
                    folder.copy(
                        pinned = pinned,
                        position = position,
                    ),
                )
            }
        }
    }

/**
 * A folder plus its subtree, copied next to it. The clipboard content is
 * saved and restored, so duplicating while holding a cut selection cannot
 * destroy the pending move.
 */
fun LocalNotesStore.duplicateFolder(
    id: String,
    suffix: String,
): Unit = db.durable {
    // System mirror folders cannot be duplicated ("folder_unavailable").
    check(!JSONObject(requireNotNull(dao.folder(id)).metadata).optBoolean("isSystemMirror")) { "folder_unavailable" }
    val preserved = dao.syncState("clipboard")?.value ?: ""
    copyEntities(emptySet(), setOf(id), cut = false)
    // The copy is pasted into the original's parent, so it sits next to it with the suffix on its
    // name.
    pasteEntities(dao.folder(id)?.parentId, suffix)
    recordState("clipboard", preserved)
    // The restored clipboard's bodies are kept again.
    dao.clearClipboardBodies()
    if (preserved.isNotBlank()) {
        dao.putHistoryBodies(
            JSONObject(preserved).getJSONArray("notes")
                .rows()
                .mapNotNull { it.stringOrNull("bodyRef") }
                .distinct()
                .map { HistoryBody(-1L, it) },
        )
    }
}
