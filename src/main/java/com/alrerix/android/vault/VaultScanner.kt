/*
 * Scans one vault folder and reconciles what it finds with the notes store, all inside
 * VaultLocks.with(vaultId). A breadth-first walk sorts entries into folders, Markdown notes and
 * other files kept as attachments. Known notes are matched to files by relative path. Only new or
 * changed Markdown files are read, in batches of 100, and each batch is written in one durable
 * transaction. Removing notes and replacing the attachment list happen only when every folder was
 * listed in full. The result holds the created, updated, removed and read counts.
 */
package com.alrerix.android.vault

import com.alrerix.android.local.LocalNotesStore
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Reconciles a vault folder with local state.
 */
class VaultScanner(
    private val store: LocalNotesStore,
    private val fs: VaultFs,
    private val vaultId: String,
) {
    fun scan(): VaultScanResult = VaultLocks.with(vaultId) {
        // 1) Walk the folder breadth-first. A partial listing anywhere
        // clears `complete`, and nothing vanishes below an incomplete scan.
        val folders = linkedMapOf("" to fs.root)
        val notes = mutableListOf<Pair<String, VaultFs.Entry>>()
        val attachments = mutableListOf<VaultAttachment>()
        val pending = ArrayDeque(listOf("" to fs.root))
        var complete = true
        while (pending.isNotEmpty()) {
            val (rel, folderId) = pending.removeFirst()
            // Entries from a partial listing are still used; the false flag only marks the whole
            // scan as incomplete.
            val (entries, listed) = fs.listFully(folderId)
            if (!listed) complete = false
            for (entry in entries) {
                val childRel = VaultIds.join(rel, entry.name)
                // A hidden or ignored directory is skipped together with its whole subtree,
                // because it is never queued.
                if (entry.dir && (entry.name in VaultIds.IGNORED || entry.name.startsWith("."))) continue
                when {
                    entry.dir -> {
                        folders[childRel] = entry.id
                        pending.add(childRel to entry.id)
                    }
                    // Hidden files become neither notes nor attachments.
                    entry.name.startsWith(".") -> {}
                    VaultIds.isMarkdown(entry.name) -> notes.add(childRel to entry)
                    else -> attachments.add(
                        VaultAttachment(
                            vaultId, childRel, entry.id,
                            size = entry.size, modified = entry.modified,
                        )
                    )
                }
            }
        }

        // 2) Notes already bound to this vault, by relative path. Archived
        // notes only count while they are still unconfirmed.
        val candidates = store.vaultNotes(vaultId)
            .filter { !it.archived || store.unconfirmedVault(it.id) }
        // If two rows share a rel, associateBy keeps the last one.
        val existing = candidates.associateBy { row -> row.vaultMeta().optString("rel") }

        // 3) The folder taxonomy.
        store.applyVaultDirs(vaultId, folders, complete)

        // 4) Read changed or unseen files. A file that is not valid UTF-8
        // text never creates a note; it is kept as an attachment instead.
        val failed = mutableListOf<VaultAttachment>()
        var touched = 0
        var created = 0
        var updated = 0
        // For example, 250 notes give chunks of 100, 100 and 50, so three transactions.
        for (chunk in notes.chunked(BATCH)) {
            val planned = chunk.map { (rel, entry) ->
                val same = existing[rel]?.let { row ->
                    val meta = row.vaultMeta()
                    // Both values must match the stored meta. With the same mtime but a size of
                    // 120 against a stored 118, the file is read again.
                    meta.optLong("modified") == entry.modified && meta.optLong("size") == entry.size
                } ?: false
                // Unchanged files never need their content read.
                val text = if (same) null else {
                    val bytes = fs.read(entry.id)
                    // This counts every read, including files that then fail to decode.
                    touched++
                    decode(bytes)
                }
                // An undecodable file is left out of the batch and counted in failed, so its path
                // also drops out of kept.
                if (!same && text == null) {
                    failed.add(VaultAttachment(vaultId, rel, entry.id, size = entry.size, modified = entry.modified))
                    return@map null
                }
                // Text is null for an unchanged file, and a null row means the path has no note
                // yet.
                VaultFileState(rel, entry.id, entry.modified, entry.size, text) to existing[rel]
            }.filterNotNull()
            // One transaction per batch.
            store.db.durable {
                for ((file, row) in planned) {
                    if (store.acceptVaultFile(vaultId, file, row)) {
                        if (row == null) created++ else updated++
                    }
                }
            }
        }

        // 5) Notes whose file vanished or could not be read - only under a
        // complete listing.
        val kept = notes.map { it.first }.toSet() - failed.map { it.rel }.toSet()
        var removed = 0
        if (complete) {
            store.db.durable {
                // Archived rows are never removed here, even though unconfirmed archived rows are
                // among the candidates.
                existing.values.filter {
                    !it.archived && it.vaultMeta().optString("rel") !in kept
                }.forEach { row ->
                    val wasPresent = store.dao.note(row.id) != null
                    store.forgetVaultFile(row)
                    // A row counts as removed only if it existed before forgetVaultFile and is
                    // gone after it.
                    if (wasPresent && store.dao.note(row.id) == null) removed++
                }
            }
        }
        if (complete) {
            // Undecodable notes join the attachment list, sorted by lowercase path so that case
            // does not affect the order.
            store.applyVaultAttachments(
                vaultId, (attachments + failed).sortedBy { it.rel.lowercase() }
            )
        }

        VaultScanResult(created, updated, removed, touched)
    }

    companion object {
        const val BATCH = 100

        /**
         * With REPORT, any malformed or unmappable byte throws instead of being replaced, so the
         * result is either exact text or null.
         */
        fun decode(bytes: ByteArray): String? = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }
}
