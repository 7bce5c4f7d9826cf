/*
 * Writes a vault's queued note changes (edits, renames, moves, archive and restore) to the vault
 * folder through VaultFs and marks each finished operation acknowledged. flush() picks operations
 * that are due, claims each one inside a durable transaction, and sends it through apply() to
 * update(), trash() or restore(); each of those ends in ack(), which merges the file's new
 * location and hash into the note's vault metadata. Disk writes are checked by reading back the
 * written bytes. A vaultWriting marker in sync state records a replacement in progress, so that a
 * later attempt can call recover() and clean up its leftovers before it writes again.
 */
package com.alrerix.android.vault

import android.util.Log
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteRow
import com.alrerix.android.local.OutboxOperation
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies the pending outbox operations of one vault to its folder.
 *
 * An operation waits while a vault operation it depends on is not yet
 * acknowledged. Operations that need resolution, are stopped, were resolved
 * locally or are still in their retry backoff are skipped. flush() repeats its
 * pass for as long as the previous pass made progress.
 *
 * Content is replaced via a verified temporary file; when the folder cannot
 * rename, the old file is first kept as a verified copy under the conflicts
 * folder and recorded in a vaultWriting:* marker.
 */
class VaultSync(
    private val store: LocalNotesStore,
    private val fs: VaultFs,
    private val vaultId: String,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Shorthand for the store's DAO. Every read and write of operations, notes and sync state goes
    // through it.
    private val dao = store.dao

    /** Applies due pending operations; returns how many were acknowledged. */
    fun flush(): Int = VaultLocks.with(vaultId) {
        // Counts only operations that ended in ack() during this call. Conflicts and failures are
        // not counted.
        var applied = 0
        do {
            var progressed = false
            // Reads the pending operations again on every pass, so state written by the previous
            // pass is seen and ops failed there are skipped by the retryAt check.
            val ops = dao.pending().filter { VaultIds.vaultOf(it.entityId) == vaultId }
            for (op in ops) {
                if (op.state == "needs_resolution" || op.state in LocalNotesStore.STOPPED) continue
                if (op.lastError == "resolved_locally") continue
                if (op.retryAt > now()) continue
                // Only dependencies that exist and belong to a vault can block an op. An id with
                // no stored operation is dropped by mapNotNull, and a non-vault dependency never
                // blocks.
                val blocked = JSONArray(op.dependsOn).let { deps ->
                    (0 until deps.length()).map { deps.getString(it) }
                }.mapNotNull { dao.operation(it) }
                    .any { VaultIds.isVault(it.entityId) && it.state != "acknowledged" }
                if (blocked) continue
                // The attempt count goes up before the write, so backoff() below uses the new
                // count. A first failure (attempt 1) waits 30 s.
                val mark = op.copy(state = "sending", attempt = op.attempt + 1)
                // Claim the operation only if nobody changed it since it was read.
                val claimed = store.db.durable {
                    // Compares the whole stored row with the copy read at the start of the pass.
                    // If another writer changed it in between, the claim fails and the op is left
                    // alone.
                    if (dao.operation(op.operationId) == op) {
                        dao.putOperation(mark)
                        true
                    } else {
                        false
                    }
                }
                if (claimed) {
                    try {
                        if (apply(mark)) applied += 1
                    } catch (e: Exception) {
                        // SecurityException is retried like an I/O error but gets its own
                        // lastError.
                        val security = e is SecurityException
                        // Access and I/O failures are retried with backoff; anything
                        // else (such as a verify mismatch) is dead-lettered.
                        val io = security || e is IOException
                        store.db.durable {
                            dao.putOperation(
                                mark.copy(
                                    state = if (io) "retry_wait" else "rejected_preserved",
                                    retryAt = if (io) now() + backoff(mark.attempt) else 0L,
                                    lastError = when {
                                        security -> "vault_access"
                                        io -> "vault_io"
                                        else -> "unknown"
                                    },
                                ),
                            )
                            // Keep the note's status in line with the operation state.
                            dao.note(mark.entityId)?.let { note ->
                                dao.putNote(note.copy(status = if (io) "pending" else "rejected_preserved"))
                            }
                        }
                        // Logs only the exception class name, not its message.
                        Log.e("Vault", "Vault write deferred: ${e.javaClass.simpleName}")
                        // Access revoked: mark the vault inaccessible and stop this round.
                        if (security) {
                            // Rethrowing leaves flush() at once, so the count of ops applied in
                            // this call is never returned and the remaining ops wait for the next
                            // flush.
                            store.setVaultAccess(vaultId, false)
                            throw e
                        }
                        continue
                    }
                }
                // Set for a lost claim and for a conflict (apply returned false), as well as for a
                // success. The loop ends only after a pass in which every op was skipped or
                // failed.
                progressed = true
            }
        } while (progressed)
        applied
    }

    // Returns false only when update() records a conflict. Every other path acknowledges the op
    // and returns true.
    private fun apply(op: OutboxOperation): Boolean {
        if (op.entityType != "note") {
            // Non-note operations have nothing to write to disk.
            ack(op)
            return true
        }
        val note = dao.note(op.entityId) ?: run {
            ack(op) // entity gone: nothing to reconcile
            return true
        }
        val meta = note.vaultMeta()
        return when (op.command) {
            "update" -> update(op, note, meta)
            "archive" -> { trash(op, meta); true }
            "restore" -> { restore(op, note, meta); true }
            else -> { ack(op); true } // unknown command: not a disk mutation
        }
    }

    /** Finds the file by its document id while that still matches the name, else by path. */
    private fun locate(doc: String?, rel: String): VaultFs.Entry? {
        // The document id is trusted only when it still names a regular file whose name equals the
        // last path segment. Otherwise the relative path is resolved instead.
        val fileName = rel.substringAfterLast('/')
        val direct = doc?.takeIf(String::isNotEmpty)?.let { fs.stat(it) }
            ?.takeIf { !it.dir && it.name == fileName }
        return direct ?: fs.resolve(rel)?.takeIf { !it.dir }
    }

    private fun update(op: OutboxOperation, note: NoteRow, meta: JSONObject): Boolean {
        val payload = JSONObject(op.payload)
        var rel = meta.getString("rel")
        // A marker left by an earlier attempt means a replacement may have been
        // interrupted; finish or clean up its leftovers first.
        val markerJson = dao.syncState(WRITING + op.operationId)?.value
        // A marker value that is not valid JSON is read as a bare relative path.
        val marker = markerJson?.let { runCatching { JSONObject(it) }.getOrNull() ?: JSONObject().put("rel", it) }
        // Recovery works on the path from the note's metadata, not the path stored in the marker.
        if (marker != null) recover(rel)
        var target = locate(meta.optString("doc"), rel)
        var hash: String? = null

        if (payload.optBoolean("contentChanged") && op.bodyRef != null) {
            val encoded = store.body(op.bodyRef)
            val bytes = BodyCodec.bytes(encoded)
            hash = BodyCodec.hash(encoded)
            if (target == null) {
                // The file is gone: re-create it so the saved body is written.
                val parent = fs.ensureDir(VaultIds.parentDir(rel))
                // Re-creates the file under a free name in the same folder, then points rel at the
                // name actually used.
                target = fs.createFile(parent.id, fs.freeName(parent.id, rel.substringAfterLast('/')))
                rel = VaultIds.join(VaultIds.parentDir(rel), target.name)
            } else {
                val current = fs.read(target.id)
                val diskText = VaultScanner.decode(current)
                val diskHash = diskText?.let(BodyCodec::hash)
                // An interrupted earlier write may have left a prefix of the new
                // body on disk while the recorded backup still holds the base.
                val replayed = marker != null && diskHash != hash && diskHash != op.baseHash &&
                    current.size < bytes.size && bytes.copyOf(current.size).contentEquals(current) &&
                    backupIsBase(marker, op.baseHash)
                // The disk differs from both the base and the new body, so someone else edited the
                // file. The conflict is stored instead of overwriting their text.
                if (diskHash != hash && diskHash != op.baseHash && !replayed) {
                    val fileState = VaultFileState(rel, target.id, target.modified, target.size, diskText)
                    store.db.durable {
                        dao.deleteSyncState(WRITING + op.operationId) // marker never outlives its op
                        store.markConflict(op, diskRemote(note, fileState, diskHash ?: ""), diskText)
                    }
                    return false
                }
            }
            // Reads the file again, which also covers a file just created. If it already holds the
            // new body, as after a write that completed before a crash, nothing is written.
            val diskText = VaultScanner.decode(fs.read(target.id))
            if (diskText?.let(BodyCodec::hash) != hash) {
                // Records the marker before any bytes change. replace() may overwrite it with a
                // version that also names a backup.
                store.recordState(WRITING + op.operationId, JSONObject().put("rel", rel).toString())
                target = replace(target, VaultIds.parentDir(rel), bytes, op.operationId)
            }
            // The write is verified: drop the backups named by the earlier and
            // the current marker.
            val state = dao.syncState(WRITING + op.operationId)?.value
            val latest = state?.let { runCatching { JSONObject(it) }.getOrNull() }
            val residues = listOfNotNull(marker, latest)
                .map { it.optString("backup") }.filter(String::isNotEmpty).distinct()
            residues.forEach { name -> fs.resolve(name)?.let { fs.delete(it.id) } }
        }

        // Reached with a null target only when no content was written and the file could not be
        // found.
        if (target == null) {
            ack(op) // no file to update
            return true
        }
        val title = payload.takeIf { it.has("title") }?.optString("title")?.takeIf(String::isNotBlank)
        // A title change renames the file within the same operation.
        if (title != null) {
            // Keeps a .markdown ending in its original letter case, for example "Plan.MARKDOWN"
            // keeps ".MARKDOWN". Any other ending becomes ".md".
            val ext = if (target.name.lowercase().endsWith(".markdown")) target.name.takeLast(9) else ".md"
            val base = VaultIds.safeBaseName(title)
            // Titles whose safe form is empty never touch disk.
            if (base.isNotEmpty() && base + ext != target.name) {
                val parent = fs.ensureDir(VaultIds.parentDir(rel)) // re-creates a missing folder
                // When the new name differs only in letter case, for example "plan.md" to
                // "Plan.md", the exact name is used instead of asking freeName for one.
                val preferred = if (target.name.equals(base + ext, ignoreCase = true)) base + ext
                    else fs.freeName(parent.id, base + ext)
                target = fs.rename(target.id, preferred)
                rel = VaultIds.join(VaultIds.parentDir(rel), target.name)
            }
        }
        if (payload.has("folderId")) {
            val folderId = payload.optString("folderId")
            // A folder id from another vault gives no directory, so the file stays where it is.
            val newDir = folderId.takeIf { VaultIds.vaultOf(it) == vaultId }?.let(VaultIds::dirOf)
            if (newDir != null && newDir != VaultIds.parentDir(rel)) {
                // move() may pick a different free name in the destination, so rel is rebuilt from
                // the returned entry.
                target = move(target, newDir)
                rel = VaultIds.join(newDir, target.name)
            }
        }

        // Stats the file after every rename and move, so the recorded modified time and size
        // describe the final file.
        val after = fs.stat(target.id)
        val change = JSONObject().put("rel", rel).put("doc", target.id).apply {
            after?.let { put("modified", it.modified).put("size", it.size) }
            if (hash != null) {
                put("hash", hash).put("editedHere", true).put("external", false)
            }
        }
        ack(op, change)
        return true
    }

    /**
     * Verified replacement. The new bytes are first written to a read-back
     * verified tmp file; with rename support the file is swapped via
     * .alrerix-old, otherwise the original is kept as a verified copy in
     * the conflicts folder before it is written in place. Any mismatch throws.
     */
    private fun replace(target: VaultFs.Entry, dir: String, bytes: ByteArray, operationId: String): VaultFs.Entry {
        // The temporary file is named from the target, for example "a.md" becomes
        // ".a.md.alrerix-tmp" in the same folder.
        val parent = fs.ensureDir(dir)
        val tmpName = ".${target.name}$TMP"
        // A leftover tmp from an interrupted attempt would block the create below.
        fs.list(parent.id).filter { it.name == tmpName }.forEach { fs.delete(it.id) }
        val tmp = fs.createFile(parent.id, tmpName)
        fs.write(tmp.id, bytes)
        // If the read-back does not match, the temporary file is deleted and the original is left
        // untouched.
        if (!fs.read(tmp.id).contentEquals(bytes)) {
            runCatching { fs.delete(tmp.id) }
            throw IOException("vault_verify")
        }
        if (fs.canRename(target.id) && fs.canRename(tmp.id)) {
            // Swap via the old name so recover() can finish an interrupted swap.
            val old = fs.rename(target.id, ".${target.name}$OLD")
            val swapped = fs.rename(tmp.id, target.name)
            fs.delete(old.id)
            return swapped
        }
        // No rename support: keep the old file as a verified conflict copy
        // before writing in place.
        val current = fs.read(target.id)
        val conflictCopy = fs.ensureDir(CONFLICTS).let { conflicts ->
            fs.createFile(conflicts.id, fs.freeName(conflicts.id, target.name)).also { fs.write(it.id, current) }
        }
        if (!fs.read(conflictCopy.id).contentEquals(current)) throw IOException("vault_verify")
        // The marker names the verified copy as the backup of this write.
        store.recordState(
            WRITING + operationId,
            JSONObject()
                .put("rel", VaultIds.join(dir, target.name))
                .put("backup", VaultIds.join(CONFLICTS, conflictCopy.name))
                .toString(),
        )
        // The in-place write happens only after the verified conflict copy is named in the marker,
        // so an interrupted write can be recognised later by backupIsBase().
        fs.write(target.id, bytes)
        if (!fs.read(target.id).contentEquals(bytes)) throw IOException("vault_verify")
        fs.delete(tmp.id)
        // Throws if the rewritten file can no longer be found by its id.
        return requireNotNull(fs.stat(target.id))
    }

    // Returns false when the marker names no backup, the backup cannot be resolved, or there is no
    // base hash.
    private fun backupIsBase(marker: JSONObject, base: String?): Boolean {
        val backup = marker.optString("backup").takeIf { it.isNotEmpty() } ?: return false
        val entry = backup.let { fs.resolve(it) } ?: return false
        return base != null && VaultScanner.decode(fs.read(entry.id))?.let(BodyCodec::hash) == base
    }

    /**
     * Cleans up after an interrupted replacement: an old copy becomes the file
     * again when the file itself is missing and is deleted otherwise; a stray
     * tmp file is deleted.
     */
    private fun recover(rel: String) {
        // If the parent folder is missing there is nothing to clean up.
        val dir = fs.resolve(VaultIds.parentDir(rel)) ?: return
        val name = rel.substringAfterLast('/')
        // One listing for all lookups.
        val entries = fs.list(dir.id)
        val base = entries.find { it.name == name }
        val orphans = entries.filter { it.name == "." + name + OLD || it.name == "." + name + TMP }
        // An old copy next to an existing file is a swap that already finished, so the copy is
        // deleted. Without the file, the old copy is renamed back into place.
        orphans.find { it.name == "." + name + OLD }?.let { orphan ->
            if (base == null) fs.rename(orphan.id, name) else fs.delete(orphan.id)
        }
        orphans.find { it.name == "." + name + TMP }?.let { orphan ->
            fs.stat(orphan.id)?.let { fs.delete(it.id) }
        }
    }

    /** Moves by copying with read-back verification, then deleting the source.
     * [name] is the preferred name in the destination folder. */
    private fun move(target: VaultFs.Entry, destDir: String, name: String = target.name): VaultFs.Entry {
        // Reads the whole file into memory. The source is deleted only after the copy is verified,
        // so a failure leaves the original where it was.
        val bytes = fs.read(target.id)
        val parent = fs.ensureDir(destDir)
        val fresh = fs.createFile(parent.id, fs.freeName(parent.id, name))
        try {
            fs.write(fresh.id, bytes)
            if (!fs.read(fresh.id).contentEquals(bytes)) throw IOException("vault_verify")
        } catch (e: Exception) {
            // Removes the partial copy, then rethrows so flush() can record the failure.
            runCatching { fs.delete(fresh.id) }
            throw e
        }
        fs.delete(target.id)
        return requireNotNull(fs.stat(fresh.id))
    }

    private fun trash(op: OutboxOperation, meta: JSONObject) {
        // A missing file counts as already trashed.
        val target = locate(meta.optString("doc"), meta.getString("rel"))
        if (target == null) {
            ack(op) // already missing: nothing to trash
            return
        }
        // The name used in .trash is recorded from the returned entry, because freeName may have
        // picked another one.
        val moved = move(target, ".trash") // keeps the original name
        ack(op, JSONObject().put("trashedRel", VaultIds.join(".trash", moved.name)).put("trashedDoc", moved.id))
    }

    private fun restore(op: OutboxOperation, note: NoteRow, meta: JSONObject) {
        val rel = meta.getString("rel") // restore always targets the original folder
        val fileName = rel.substringAfterLast('/')
        var found: VaultFs.Entry? = null
        val trashedRel = meta.optString("trashedRel")
        // Only a trashedRel that points into ".trash/" is looked up. Otherwise the file is
        // re-created from the stored body.
        if (trashedRel.startsWith(".trash/")) {
            val doc = meta.optString("trashedDoc")
            found = locate(doc, trashedRel)
        }
        val finalEntry = if (found != null) {
            // Moves back into the original folder, asking for the original file name.
            move(found, VaultIds.parentDir(rel), fileName)
        } else {
            // File no longer in trash: re-create it from the stored body.
            val parent = fs.ensureDir(VaultIds.parentDir(rel))
            val created = fs.createFile(parent.id, fs.freeName(parent.id, fileName))
            // A note without a bodyRef makes requireNotNull throw IllegalArgumentException.
            // flush() treats that as a non-I/O error and sets the op to rejected_preserved.
            val bytes = BodyCodec.bytes(store.body(requireNotNull(note.bodyRef)))
            fs.write(created.id, bytes)
            if (!fs.read(created.id).contentEquals(bytes)) throw IOException("vault_verify")
            created
        }
        // The JSON nulls make ack() remove the trash keys from the metadata.
        val change = JSONObject()
            .put("rel", VaultIds.join(VaultIds.parentDir(rel), finalEntry.name))
            .put("doc", finalEntry.id)
            .put(
                "hash",
                note.bodyRef?.let { BodyCodec.hash(store.body(it)) }
                    ?: VaultScanner.decode(fs.read(finalEntry.id))?.let(BodyCodec::hash),
            )
            .put("trashedRel", JSONObject.NULL)
            .put("trashedDoc", JSONObject.NULL)
        ack(op, change)
    }

    /**
     * Marks the operation acknowledged, drops its marker and merges [change]
     * into the note's vault metadata (null values remove keys).
     */
    private fun ack(op: OutboxOperation, change: JSONObject? = null) {
        // The op's state, the marker removal and the note update are stored in one durable
        // transaction.
        store.db.durable {
            dao.putOperation(op.copy(state = "acknowledged", retryAt = 0L, lastError = null))
            dao.deleteSyncState(WRITING + op.operationId)
            val note = if (op.entityType == "note") dao.note(op.entityId) else null
            if (note != null) {
                // Merges the change into a fresh copy of the vault metadata. A key mapped to JSON
                // null is removed, any other key is set.
                val vault = note.vaultMeta().apply {
                    change?.keys()?.forEach { key ->
                        if (change.isNull(key)) remove(key) else put(key, change.get(key))
                    }
                }
                val rel = vault.optString("rel")
                // A rename is detected by comparing the merged rel with the rel stored before the
                // change.
                val renamed = change?.has("rel") == true && rel != note.vaultMeta().optString("rel")
                // The note stays pending while other changes are unconfirmed.
                val synced = store.unconfirmed(note.id).isEmpty() && !store.editorStepsPending(note.id)
                dao.putNote(
                    note.copy(
                        metadata = JSONObject(note.metadata).put("vault", vault).toString(),
                        title = if (renamed) VaultIds.title(rel) else note.title,
                        folderId = if (rel.isNotEmpty()) VaultIds.folder(vaultId, VaultIds.parentDir(rel)) else note.folderId,
                        acknowledgedSequence = maxOf(note.acknowledgedSequence, op.sequence),
                        status = if (synced) "synced" else "pending",
                    ),
                )
                // A rename also updates the search index title.
                if (renamed) dao.searchTitle(note.id, VaultIds.title(rel))
            }
        }
    }

    // The suffixes and folder names here are used to build the names of temporary, old and
    // conflict files, which recover() and replace() must both agree on.
    companion object {
        const val CONFLICTS = ".alrerix/conflicts"
        const val IO_ERROR = "vault_io"
        const val OLD = ".alrerix-old"
        const val TMP = ".alrerix-tmp"
        /**
         * Followed by the operation id, this forms the sync-state key of the marker.
         */
        private const val WRITING = "vaultWriting:"

        /** Retry delay: 30 s doubled per attempt, at most 6 hours. */
        fun backoff(attempt: Int): Long {
            // Example: attempt 3 gives 30 s shifted left by 2, which is 120 s. From attempt 11 on,
            // the shift stays at 10, which would be 30,720 s, so the 6-hour cap applies. An
            // attempt of 0 or less is treated like attempt 1.
            val base = 30_000L shl attempt.minus(1).coerceIn(0, 10)
            return minOf(base, 6 * 60 * 60 * 1000L)
        }
    }
}
