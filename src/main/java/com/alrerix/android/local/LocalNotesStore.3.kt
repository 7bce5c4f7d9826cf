package com.alrerix.android.local

import android.util.Log
import java.util.UUID
import org.json.JSONObject

internal class LocalNotesStore(
    private val db: NotesDatabase,
    private val scope: AccountScope,
    private val dao: NotesDao,
) {
    internal fun compactIfNeeded(id: String) {
        if (dao.transactionCount(id) <= COMPACTION_THRESHOLD) return
        try {
            compact(id)
        } catch (e: Exception) {
            Log.e(TAG, "Journal compaction deferred for $id", e)
        }
    }

    fun insertCapture(
        id: String,
        text: String,
        deliveryId: String,
        anchor: Int?,
        expectedHash: String?,
        block: TranscriptBlock? = null,
        markdown: Boolean = false,
        beforeBlock: String? = null,
    ): NoteRow = db.durable {
        // The delivery ID is the idempotency boundary; replay must not append twice.
        delivered(deliveryId)?.let { return@durable requireNotNull(dao.note(it)) }
        val note = dao.note(id)
        if (note == null || note.archived || note.bodyRef == null || note.status in setOf("needs_resolution", "download_required")) throw IllegalStateException("destination_unavailable")
        check(!editorHolds(id)) { "note_open" }
        val current = body(requireNotNull(note.bodyRef))
        val requested = anchor?.takeIf { expectedHash == note.contentHash && it in 0..current.length }
        val updated = block?.let {
            if (current.contains("data-block-id=\"${NoteInsertMarkdown.safeAttr(it.blockId)}\"")) current
            else insertBlock(current, requested, NoteInsertMarkdown.block(it)) }
            ?: if (!markdown) insertText(current, requested, NoteInsertMarkdown.paragraphs(text)) else {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) current else beforeBlock?.let { insertBefore(current, it, trimmed) }
                ?: insertBlock(current, requested, trimmed)
        }
        val edited = if (updated == current) note
            else this@LocalNotesStore.edit(id, note.title, updated)
        markDelivered(deliveryId, id)
        edited
    }

    fun delivered(deliveryId: String): String? = dao.syncState("capture-insert:$deliveryId")?.value

    fun deliveredInto(noteId: String): List<String> =
        dao.syncStatesWithValue("capture-insert:%", noteId).map { it.name.removePrefix("capture-insert:") }

    fun deliveryAttempt(deliveryId: String): Int = db.durable {
        val key = "capture-attempts:$deliveryId"
        val next = (dao.syncState(key)?.value?.toIntOrNull() ?: 0) + 1
        dao.putSyncState(SyncState(scope, key, next.toString()))
        next
    }

    fun markDelivered(deliveryId: String, noteId: String) = db.durable {
        dao.putSyncState(SyncState(scope, "capture-insert:$deliveryId", noteId))
    }

    fun undeliver(deliveryId: String, noteId: String) = db.durable {
        if (delivered(deliveryId) == noteId) dao.deleteSyncState("capture-insert:$deliveryId")
    }

    /** Inserts at an explicit UTF-16 cursor, else at a block-safe end. */
    private fun insertText(body: String, at: Int?, paragraphs: List<String>): String {
        if (paragraphs.isEmpty()) return body
        val inserted = paragraphs.joinToString("\n\n")
        if (at != null) {
            // Inline captures should splice without manufacturing markdown block breaks.
            val lead = if (at > 0 && !body[at - 1].isWhitespace()) " " else ""
            val tail = if (at < body.length && !body[at].isWhitespace()) " " else ""; return body.substring(0, at) + lead + inserted + tail + body.substring(at)
        }
        val prefix = body.trimEnd()
        val suffix = body.substring(prefix.length)
        if (prefix.isEmpty()) return inserted + suffix
        val inline = plainParagraphLine(prefix.substringAfterLast('\n'), prefix)
        return prefix + (if (inline) " " else "\n\n") + inserted + suffix
    }

    private fun insertBefore(body: String, blockId: String, markdown: String): String? {
        val marker = body.indexOf("data-block-id=\"${NoteInsertMarkdown.safeAttr(blockId)}\"").takeIf { it >= 0 } ?: return null
        val blockStart = body.lastIndexOf('\n', marker) + 1
        if (!body.startsWith("<section", blockStart)) return null
        val prefix = body.substring(0, blockStart)
        if (htmlDepth(prefix) != 0) return null
        val start = prefix.trimEnd(*charArrayOf())
        val outsideHtml = if (start.isBlank()) "" else "$start\n\n"
        return "$outsideHtml$markdown\n\n${body.substring(blockStart)}"
    }

    /** Inserts a selected transcript block as separate markdown only at a quiet boundary. */
    private fun insertBlock(body: String, at: Int?, block: String): String {
        val index = at?.let { body.indexOf("\n\n", it).takeIf { index -> index >= 0 } ?: body.length }
            ?.takeIf { htmlDepth(body.substring(0, it)) == 0 } ?: body.length
        val prefix = body.substring(0, index).trimEnd(*charArrayOf())
        val suffix = body.substring(index).trimStart(*charArrayOf())
        return (if (prefix.isBlank()) "" else "$prefix\n\n") + block + if (suffix.isEmpty()) "\n" else "\n\n$suffix"
    }

    /** Counts the section, div, aside and details blocks left open across the lines. */
    private fun htmlDepth(text: String): Int = text.lineSequence().map { it.trimStart() }.sumOf {
        when {
            Regex("^<(section|div|aside|details)\\b").containsMatchIn(it) && !Regex("</(section|div|aside|details)>\\s*$").containsMatchIn(it) -> 1
            Regex("^</(section|div|aside|details)>").containsMatchIn(it) -> -1
            else -> 0
        }
    }

    /** Uses cheap markdown-syntax guards; ambiguous lines stay block-safe. */
    private fun plainParagraphLine(line: String, content: String): Boolean {
        return line.isNotBlank()
            && !line.startsWith("    ")
            && !line.startsWith("\t")
            && Regex("", RegexOption.MULTILINE).findAll(content).count() % 2 == 0
            && !Regex("").containsMatchIn(line)
    }

    fun compact(id: String) {
        // Advances the base to the current body, then drops what the new base covers.
        val checkpoint = db.durable {
            val note = dao.note(id)
                ?: throw IllegalArgumentException("note_unavailable")
            val ref = note.bodyRef ?: return@durable null
            body(ref)
            val old = dao.base(id)
            if (editorStepsPending(id)) return@durable null
            val editor = old?.takeIf { it.bodyRef == ref && it.editorDocumentRef != null }
            val base = EditorBase(scope, id, (old?.generation ?: 0L) + 1, ref, note.title, note.contentHash ?: ref, old?.saveSessionId ?: UUID.randomUUID().toString(), editorDocumentRef = editor?.editorDocumentRef, engineGeneration = editor?.engineGeneration, engineThroughSeq = editor?.engineThroughSeq ?: 0L, engineRevision = editor?.engineRevision ?: 0L)
            dao.putBase(base)
            // Pointer advancement is confirmed from the durable read path before compaction runs.
            check(dao.base(id) == base) { "base_pointer_mismatch" }
            base.generation to note.sequence
        } ?: return
        val (generation, sequence) = checkpoint
        db.durable {
            dao.deleteCoveredTransactions(id, sequence)
            dao.deleteBasesBefore(id, generation)
            dao.deleteUnreferencedBodies()
        }
    }

    fun stopped(id: String): List<OutboxOperation> =
        dao.pending().filter { it.entityId == id && it.state in STOPPED && it.lastError != "resolved_locally" }

    fun retryStopped(id: String): Int = db.durable {
        val items = dao.pending().filter { it.entityId == id && (it.state in STOPPED || it.state == "retry_wait") && it.lastError != "resolved_locally" }
        // Stopped operations that carry a scope token are reissued; the others go back to pending.
        items.forEach {
            val envelope = if (it.state in STOPPED) it.envelope?.let(::JSONObject) else null
            if (it.state in STOPPED && envelope?.has("scopeToken") == true) reissue(it)
            else dao.putOperation(it.copy(state = "pending", nextAttemptAt = 0, lastError = null))
        }
        if (items.isNotEmpty()) dao.note(id)?.let { dao.putNote(it.copy(status = "pending")) }
        items.size
    }

    fun discardStopped(id: String, allowLoss: Boolean = false): NoteRow = db.durable {
        val note = dao.note(id) ?: throw IllegalArgumentException("note_unavailable")
        val operations = dao.pendingFor(id).filter { it.entityType == "note" && it.lastError != "resolved_locally" }
        // A recovery round must never discard operations outside the note outbox scope.
        if (operations.any { it.state == "sending" }) error("sync_in_progress")

        val ref = note.bodyRef ?: dao.conflict(id)?.remoteBodyRef
        if (ref != null) this@LocalNotesStore.versionOf(id, ref, "manual", "beforeDiscard")
        else if (!allowLoss && operations.any { JSONObject(it.payload).keys().asSequence().any { key -> !key.startsWith("_") } }) throw VersionUnavailable()
        operations.forEach { dao.putOperation(it.copy(state = "rejected_preserved", lastError = "resolved_locally")) }
        val conflict = dao.conflict(id)
        conflict?.let { dao.putConflict(it.copy(resolved = true)) }
        // Operations the server reported as purged confirm the note as purged.
        val purged = operations.any { it.lastError == "entity_purged" }
        val resolved = this@LocalNotesStore.confirmedState(note, purged)
            .let { if (conflict?.kind == "archived") it.copy(archived = true) else it }
        // Search must be re-indexed inside this same durable transaction.
        dao.putNote(resolved); requireNotNull(dao.note(id)).also { it.bodyRef?.let { ref -> this@LocalNotesStore.index(it, body(ref)) } }
    }

    private companion object {
        const val TAG = "LocalNotes"
        const val COMPACTION_THRESHOLD = 64
        val STOPPED = setOf("rejected_preserved", "permission_denied")
    }
}
