/*
 * Keeps connected vaults and their mirrored notes and folders in the local notes store, with each
 * vault's descriptor kept as a "vault" object inside the JSON metadata of a folder or note row.
 * Roots made by addVault are listed back by vaultSources, and every other lookup here starts from
 * them or from vault-scoped ids. applyVaultDirs and acceptVaultFile turn disk scan results into
 * folders and notes, while applyVaultAttachments stores the file inventory as one JSON array under
 * a per-vault sync-state key. Unconfirmed local operations are never overwritten: disk changes
 * against them become conflicts, and removal freezes them as "rejected_preserved" with lastError
 * "resolved_locally".
 */
package com.alrerix.android.vault

import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.FolderRow
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteRow
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.local.SyncState
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Local-first vault persistence: folders, files, the on-device attachment inventory. */

private const val VAULT_FILES_PREFIX = "vaultFiles:"

/** The vault descriptor of a metadata object (folder or note), when present. */
internal fun JSONObject.vault(): JSONObject? = optJSONObject("vault")

/**
 * Parses the stored metadata string fresh, so changes to the returned object stay local until the
 * caller writes them back through putFolder or putNote; a row without a "vault" key yields an
 * empty object.
 */
internal fun NoteRow.vaultMeta(): JSONObject = JSONObject(metadata).optJSONObject("vault") ?: JSONObject()
internal fun FolderRow.vaultMeta(): JSONObject = JSONObject(metadata).optJSONObject("vault") ?: JSONObject()

// -- connections -----------------------------------------------------------

/** The connected vaults. */
internal fun LocalNotesStore.vaultSources(): List<VaultSource> =
    dao.folders().mapNotNull { folder ->
        val meta = folder.vaultMeta()
        // Only folders flagged "root" are connections; mirrored subfolders carry a "vault" object
        // without that flag and are skipped here.
        if (!meta.optBoolean("root")) return@mapNotNull null
        // vaultId, tree and doc are read with getString, which throws when a key is absent;
        // addVault always writes all three. A missing "access" counts as granted.
        VaultSource(
            vaultId = meta.getString("vaultId"),
            name = folder.name,
            tree = meta.getString("tree"),
            rootDoc = meta.getString("doc"),
            access = meta.optBoolean("access", true),
        )
    }

/**
 * Scans every folder on each call, because vaultSources rebuilds the whole list.
 */
internal fun LocalNotesStore.vaultSource(vaultId: String): VaultSource? =
    vaultSources().find { it.vaultId == vaultId }

/** Connect a vault: create the local root folder that mirrors it. */
internal fun LocalNotesStore.addVault(vaultId: String, name: String, tree: String, rootDoc: String) {
    db.durable {
        // Uniqueness is by tree grant, not vaultId: connecting the same tree twice fails with
        // IllegalStateException "vault_already_connected" before any row is written.
        check(vaultSources().none { it.tree == tree }) { "vault_already_connected" }
        dao.putFolder(
            FolderRow(
                scope,
                VaultIds.root(vaultId),
                null,
                name,
                null,
                JSONObject()
                    .put(
                        "vault",
                        JSONObject()
                            .put("vaultId", vaultId)
                            .put("dir", "")
                            .put("doc", rootDoc)
                            .put("tree", tree)
                            .put("root", true)
                            .put("access", true),
                    )
                    .toString(),
            ),
        )
    }
}

/** Re-point an existing vault root at a new tree grant. */
internal fun LocalNotesStore.rebindVault(vaultId: String, tree: String, rootDoc: String, name: String? = null) {
    db.durable {
        // Unlike setVaultAccess, a missing root is an error here, since there is nothing to
        // rebind.
        val row = dao.folder(VaultIds.root(vaultId)) ?: throw IllegalArgumentException("vault_unavailable")
        val meta = JSONObject(row.metadata)
        // Rebinding always restores access to true and keeps the other descriptor keys such as
        // vaultId, dir and root.
        meta.getJSONObject("vault").put("tree", tree).put("doc", rootDoc).put("access", true)
        // A null name keeps the current folder name.
        dao.putFolder(row.copy(metadata = meta.toString(), name = name ?: row.name))
    }
}

/** Record the access state of the grant backing a vault. Idempotent. */
internal fun LocalNotesStore.setVaultAccess(vaultId: String, access: Boolean) {
    db.durable {
        // An unknown vault is ignored rather than reported.
        val row = dao.folder(VaultIds.root(vaultId)) ?: return@durable
        val meta = JSONObject(row.metadata)
        // A missing flag reads as true, so setting true on such a row writes nothing; skipping
        // equal values is what makes repeated calls write nothing.
        if (meta.getJSONObject("vault").optBoolean("access", true) == access) return@durable
        meta.getJSONObject("vault").put("access", access)
        dao.putFolder(row.copy(metadata = meta.toString()))
    }
}

// -- inventory -------------------------------------------------------------

/** Every locally held note of one vault. */
internal fun LocalNotesStore.vaultNotes(vaultId: String): List<NoteRow> =
    dao.notes().filter { VaultIds.vaultOf(it.id) == vaultId }

/** The persisted on-device inventory of a vault. */
internal fun LocalNotesStore.vaultAttachments(vaultId: String): List<VaultAttachment> {
    // A missing or blank entry means no inventory and yields an empty list without parsing.
    val raw = dao.syncState(VAULT_FILES_PREFIX + vaultId)?.value?.takeIf { it.isNotBlank() } ?: return emptyList()
    val array = org.json.JSONArray(raw)
    return (0 until array.length()).map { i ->
        val row = array.getJSONObject(i)
        // size and modified fall back to 0 when absent; rel and doc must be present.
        VaultAttachment(vaultId, row.getString("rel"), row.getString("doc"), row.optLong("size"), row.optLong("modified"))
    }
}

/** Whether any note of a vault has unconfirmed operations or editor steps not yet delivered. */
internal fun LocalNotesStore.vaultHasUnsaved(vaultId: String): Boolean = vaultUnsavedCount(vaultId) > 0

/**
 * Counts notes, not operations: a note with three unconfirmed operations and pending editor steps
 * still adds 1.
 */
internal fun LocalNotesStore.vaultUnsavedCount(vaultId: String): Int =
    vaultNotes(vaultId).count {
        unconfirmed(it.id).isNotEmpty() || editorStepsPending(it.id)
    }

// -- taxonomy hygiene ------------------------------------------------------

/** Freeze pending editor tag/relation operations that touch vault notes
 *  (`resolved_locally`, never retried) and drop vault tag links and relations.
 *  Idempotent; returns how many entries were resolved. */
internal fun LocalNotesStore.cleanVaultTaxonomy(): Int = db.durable {
    // Entries already marked "resolved_locally" are skipped, so a second run neither rewrites them
    // nor counts them again.
    val stranded = dao.pending().filter { it.lastError != "resolved_locally" && it.touchesVault() }
    stranded.forEach { dao.putOperation(it.copy(state = "rejected_preserved", lastError = "resolved_locally")) }
    // Links and relations are only rewritten when at least one was removed, which leaves the
    // tables untouched on a clean run.
    val links = dao.editorTagLinks()
    val kept = links.filterNot { VaultIds.isVault(it.entityId) }
    if (kept.size != links.size) {
        dao.clearEditorTagLinks()
        dao.putEditorTagLinks(kept)
    }
    val relations = dao.editorRelations()
    val keptRelations = relations.filterNot { VaultIds.isVault(it.fromId) || VaultIds.isVault(it.toId) }
    if (keptRelations.size != relations.size) {
        dao.clearEditorRelations()
        dao.putEditorRelations(keptRelations)
    }
    // Example: 2 frozen operations, 3 dropped tag links and 1 dropped relation return 6.
    stranded.size + (links.size - kept.size) + (relations.size - keptRelations.size)
}

/**
 * Only editor tag and relation payloads are inspected; a missing id key gives an empty string to
 * VaultIds.isVault. Any other entity type never counts.
 */
private fun OutboxOperation.touchesVault(): Boolean = when (entityType) {
    "editor_tag" -> VaultIds.isVault(JSONObject(payload).optString("entityId"))
    "editor_relation" -> {
        val payload = JSONObject(payload)
        VaultIds.isVault(payload.optString("fromId")) || VaultIds.isVault(payload.optString("toId"))
    }
    else -> false
}

/** Remove a vault and everything mirrored from it. [copySuffix] is appended to the
 *  titles of copies rescued from notes with unsaved work; returns how many were rescued. */
internal fun LocalNotesStore.removeVault(vaultId: String, copySuffix: String): Int = db.durable {
    // Rescue copies are created before the note row is deleted, because the copy reads the body
    // through the note's bodyRef.
    var rescued = 0
    vaultNotes(vaultId).forEach { note ->
        val pending = unconfirmed(note.id)
        // A note with unsaved work but no bodyRef has nothing to copy and is dropped without a
        // rescue.
        if ((pending.isNotEmpty() || editorStepsPending(note.id)) && note.bodyRef != null) {
            // trim removes the trailing space when copySuffix is empty and the leading space when
            // the title is empty.
            createNote("${note.title} $copySuffix".trim(), body(note.bodyRef), "manual")
            rescued++
        }
        // Freeze the unconfirmed work of the note being forgotten.
        pending.forEach {
            dao.putOperation(it.copy(state = "rejected_preserved", lastError = "resolved_locally"))
        }
        dao.deleteNote(note.id)
        dao.deleteSearch(note.id)
    }
    // Folder operations are frozen before the folder row is deleted, so no pending operation is
    // left pointing at a removed folder; this includes the root from VaultIds.root.
    dao.folders().filter { VaultIds.vaultOf(it.id) == vaultId }.forEach { folder ->
        val frozen = dao.pending().filter { it.entityId == folder.id }
        frozen.forEach { dao.putOperation(it.copy(state = "rejected_preserved", lastError = "resolved_locally")) }
        dao.deleteFolder(folder.id)
    }
    // Dropping the inventory key makes vaultAttachments return an empty list for this vault
    // afterwards.
    dao.deleteSyncState(VAULT_FILES_PREFIX + vaultId)
    rescued
}

// -- mirroring -------------------------------------------------------------

/** Mirror the vault directories (pruning directories that are gone and hold no notes). */
internal fun LocalNotesStore.applyVaultDirs(vaultId: String, dirs: Map<String, String>, prune: Boolean = true) {
    db.durable {
        // Existing vault folders are read once up front, so the prune step below compares against
        // the state before this call's writes.
        val existing = dao.folders().filter { VaultIds.vaultOf(it.id) == vaultId }.associateBy { it.id }
        dirs.forEach { (dir, rootDoc) ->
            if (dir.isEmpty()) return@forEach // roots are connections, not mirrors
            // Example: dir "a/b" gives a folder named "b" (text after the last slash) whose parent
            // comes from VaultIds.parentDir("a/b").
            val id = VaultIds.folder(vaultId, dir)
            val parent = VaultIds.folder(vaultId, VaultIds.parentDir(dir))
            val current = existing[id]
            val metadata = JSONObject().put("vault", JSONObject().put("vaultId", vaultId).put("dir", dir).put("doc", rootDoc))
            // A row is written only when it is new, has moved to another parent or points at a
            // different doc, so an unchanged scan writes nothing.
            if (current == null || current.parentId != parent || current.vaultMeta().optString("doc") != rootDoc) {
                // The rewritten metadata holds only the vault descriptor, replacing whatever
                // metadata the existing row had.
                dao.putFolder(
                    current?.copy(parentId = parent, metadata = metadata.toString())
                        ?: FolderRow(scope, id, null, dir.substringAfterLast('/'), parent, metadata.toString()),
                )
            }
        }
        // Callers that pass prune = false can apply a partial directory map without losing folders
        // absent from it.
        if (prune) {
            // A directory is pruned only when no local note lives in it.
            val notes = dao.notes()
            existing.values
                .filter {
                    // Roots are never pruned, and a folder still holding any local note, archived
                    // or not, survives even when its directory is gone.
                    !it.vaultMeta().optBoolean("root") &&
                        it.vaultMeta().optString("dir") !in dirs.keys &&
                        notes.none { n -> n.folderId == it.id }
                }
                .forEach { dao.deleteFolder(it.id) }
        }
    }
}

/** Rebuild the on-device inventory (path + opaque ref). */
internal fun LocalNotesStore.applyVaultAttachments(vaultId: String, files: List<VaultAttachment>) {
    // Entries are stored in list order, with no "vaultId" field, since the key already names the
    // vault.
    db.durable {
        val array = JSONArray()
        files.forEach {
            array.put(
                JSONObject()
                    .put("rel", it.rel)
                    .put("doc", it.doc)
                    .put("size", it.size)
                    .put("modified", it.modified),
            )
        }
        val value = array.toString()
        // The comparison is on the serialized string, so the same files in a different order still
        // cause a write.
        if (dao.syncState(VAULT_FILES_PREFIX + vaultId)?.value != value) {
            dao.putSyncState(SyncState(scope, VAULT_FILES_PREFIX + vaultId, value))
        }
    }
}

/** Apply one disk file to local state. Unknown files become new notes; known notes
 *  take the disk content unless local work is unconfirmed. Returns true when the
 *  file's text was written to a note. */
internal fun LocalNotesStore.acceptVaultFile(vaultId: String, file: VaultFileState, known: NoteRow?): Boolean {
    // The note's folder always follows the file's current directory, so a moved file also moves
    // its note.
    val folderId = VaultIds.folder(vaultId, VaultIds.parentDir(file.rel))
    if (known == null) {
        // A new note needs the file's text.
        val text = file.text ?: throw IllegalArgumentException("Required value was null.")
        val forced = VaultIds.note(vaultId, file.rel)
        // When the derived id is already taken, an eight-character random suffix after "#" keeps
        // the new note apart from the existing one.
        val id = if (dao.note(forced) == null) forced else "$forced#${UUID.randomUUID().toString().take(8)}"
        val bodyRef = putBody(text)
        val metadata = JSONObject()
            .put("createdAt", file.modified)
            .put("listing", BodyCodec.listing(text))
            .put("vault", diskMeta(JSONObject().put("vaultId", vaultId), file, bodyRef))
        val row = NoteRow(
            scope = scope,
            id = id,
            remoteId = null,
            title = VaultIds.title(file.rel),
            bodyRef = bodyRef,
            contentHash = bodyRef,
            preview = BodyCodec.preview(text),
            metadata = metadata.toString(),
            folderId = folderId,
            source = "manual",
            icon = null,
            updatedAt = file.modified,
            status = "synced",
        )
        // New disk notes start as "synced", so they create no outbox work.
        dao.putNote(row)
        index(row, text)
        return true
    }

    val meta = known.vaultMeta()
    // Identity is rewritten only when doc, modified time or size differ; otherwise nothing is
    // written.
    if (file.text == null) {
        // No text was read: only record the observed file identity.
        if (meta.optString("doc") != file.doc || meta.optLong("modified") != file.modified ||
            meta.optLong("size") != file.size
        ) {
            dao.putNote(
                known.copy(
                    metadata = JSONObject(known.metadata)
                        .put("vault", meta.put("doc", file.doc).put("modified", file.modified).put("size", file.size))
                        .toString(),
                ),
            )
        }
        return false
    }
    val text = file.text
    val diskHash = BodyCodec.hash(text)
    // A matching hash still rewrites the row, even when the identity fields have not changed.
    if (diskHash == meta.optString("hash")) {
        // The disk copy matches the stored body: only record the observed file identity.
        dao.putNote(
            known.copy(
                metadata = JSONObject(known.metadata)
                    .put("vault", meta.put("doc", file.doc).put("modified", file.modified).put("size", file.size))
                    .toString(),
            ),
        )
        return false
    }
    // Unconfirmed local operations are never overwritten: the disk copy becomes a
    // conflict unless one is already held for the note.
    val pending = unconfirmed(known.id)
    // The conflict is raised against the first operation not in the "sending" state; if every
    // pending operation is sending, the disk copy is dropped for this pass and the note stays
    // untouched.
    if (pending.isNotEmpty()) {
        if (dao.conflict(known.id) == null) {
            val operation = pending.firstOrNull { it.state != "sending" } ?: return false
            markConflict(operation, diskRemote(known, file, diskHash), text)
        }
        return false
    }
    // Setting syncedSequence to the current sequence marks the note as having no local changes
    // beyond the disk copy.
    val bodyRef = putBody(text)
    val row = known.copy(
        bodyRef = bodyRef,
        contentHash = bodyRef,
        preview = BodyCodec.preview(text),
        folderId = folderId,
        updatedAt = file.modified,
        acknowledgedSequence = known.sequence,
        status = "synced",
        metadata = JSONObject(known.metadata)
            .put("listing", BodyCodec.listing(text))
            .put(
                "vault",
                diskMeta(meta, file, bodyRef).put("external", true).put("editedHere", false),
            )
            .toString(),
    )
    dao.putNote(row)
    index(row, text)
    return true
}

/** One disk file's anchor record. */
private fun diskMeta(vault: JSONObject, file: VaultFileState, hash: String): JSONObject =
    vault
        .put("rel", file.rel)
        .put("doc", file.doc)
        .put("modified", file.modified)
        .put("size", file.size)
        .put("hash", hash)

/** The disk copy phrased as a conflict comparison. */
internal fun diskRemote(known: NoteRow, file: VaultFileState, hash: String): JSONObject =
    JSONObject(known.metadata)
        .put("vault", diskMeta(known.vaultMeta(), file, hash))
        .put("title", known.title)
        .put("contentHash", hash)

/**
 * Not wrapped in db.durable. A note is deleted only when it has no unconfirmed operations, no
 * pending editor steps and no open editor count above zero (a missing entry counts as zero);
 * otherwise it stays.
 */
internal fun LocalNotesStore.forgetVaultFile(row: NoteRow) {
    if (unconfirmed(row.id).isEmpty() && !editorStepsPending(row.id) &&
        (LocalNotesStore.openInEditor[row.id] ?: 0) <= 0
    ) {
        dao.deleteNote(row.id)
        dao.deleteSearch(row.id)
    }
}

/** The user has seen a disk-made note. */
internal fun LocalNotesStore.clearVaultExternal(id: String) {
    // Clearing runs only for an existing note whose flag is set, so repeat calls write nothing.
    db.durable {
        val current = dao.note(id) ?: return@durable
        val vault = current.vaultMeta()
        if (!vault.optBoolean("external")) return@durable
        dao.putNote(
            current.copy(
                metadata = JSONObject(current.metadata).put("vault", vault.put("external", false)).toString(),
            ),
        )
    }
}

/** Unarchived notes of a vault still flagged as changed on disk. */
internal fun LocalNotesStore.vaultExternalCount(vaultId: String): Int =
    vaultNotes(vaultId).count { !it.archived && it.vaultMeta().optBoolean("external") }
