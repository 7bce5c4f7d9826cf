/*
 * Selects the unresolved, unacknowledged note operations of each note with an operation waiting
 * for a person.
 */
package com.alrerix.android.local

import android.util.Log
import com.alrerix.android.editor.NoteInsertResult
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.vault.VaultIds
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject


// Pending note operations, grouped by note, for every note that has an
// operation waiting for a person.
fun stuckFrom(rows: List<OutboxOperation>): Map<String, List<OutboxOperation>> = rows
    .filter { it.entityType == "note" && it.lastError != "resolved_locally" && it.state != "acknowledged" }
    .let { pending ->
        val ids = pending
            .filter { LocalNotesStore.waitsForPerson(it) }
            .map { it.entityId }
            .toSet()
        // All pending operations of such a note are returned, not only the ones that wait.
        pending.filter { it.entityId in ids }.groupBy { it.entityId }
    }

/*
 * Keeps the notes and folders of one account scope in a local database, and records each creation
 * as an outbox operation in the same database. Note bodies are stored as ordered parts under their
 * hash and are checked against that hash when read back. Creation work runs inside db.durable and
 * writes the operation, editor base, transaction, row and index together. A capture key makes a
 * repeated note creation return the first row. References to unsynced notes or folders become
 * parent dependencies, and resolveReferences later swaps local ids for mapped remote ids.
 */
class LocalNotesStore(
    val db: NotesDatabase,
    val scope: AccountScope,
    private val untitled: () -> String = { "Untitled" }
) {
    val dao = db.dao()
    // Fails with account_mismatch when the stored scope record belongs to another scope, then
    // rewrites that record. It reuses the stored device id, or generates one and stores it on
    // first use.
    internal val deviceId = db.durable {
        val persisted = dao.syncState("scope")
        if (persisted != null && persisted.scope != scope) error("account_mismatch")
        dao.putSyncState(SyncState(scope, "scope", scope.key()))
        dao.syncState("deviceId")?.value ?: UUID.randomUUID().toString().also {
            dao.putSyncState(SyncState(scope, "deviceId", it))
        }
    }
    internal fun putBody(text: String): String {
        val hash = BodyCodec.hash(text)
        val parts = mutableListOf<BodyPart>()
        var start = 0
        // Store in chunks of at most 32000 chars without splitting a surrogate pair; empty text still gets one part.
        do {
            // For a 70000-char text the parts are [0,32000), [32000,64000) and [64000,70000). If
            // index 31999 holds a high surrogate, the first part ends at 31999 instead.
            var end = (start + 32000).coerceAtMost(text.length)
            if (end < text.length && end > start && text[end - 1].isHighSurrogate()) end--
            val index = parts.size
            parts += BodyPart(scope, hash, index, text.substring(start, end))
            start = end
        } while (start < text.length)
        dao.putParts(parts)
        // Reads the parts back through body(), so a store that drops or reorders parts fails here
        // rather than on a later read.
        if (body(hash) != text) error("body_storage_mismatch")
        return hash
    }
    fun body(ref: String): String {
        val parts = dao.parts(ref)
        // The parts must start at index 0, run without gaps and all belong to this scope. The
        // joined text must also hash back to ref.
        if (parts.isEmpty() || parts.any { it.scope != scope } || parts.indices.any { parts[it].partIndex != it }) error("body_incomplete")
        return parts.joinToString("") { it.text }.also { if (BodyCodec.hash(it) != ref) error("body_corrupt") }
    }
    fun createNote(title: String, content: String, source: String = "manual", folderId: String? = null, captureKey: String? = null, attributes: JSONObject? = null): NoteRow {
        var created = false
        // created is set only when createRow builds a new row, so a capture-key replay returns the
        // earlier note without counting another creation.
        return db.durable { createRow(title, content, source, folderId, captureKey, attributes) { created = true } }
            .also { if (created) UsageEvents.noteCreated() }
    }

    fun captureKeyLive(captureKey: String): Boolean {
        // A key with no stored mapping counts as live. A mapped key is live only while its note
        // exists and is not archived.
        val operationId = dao.syncState("capture:$captureKey")?.value ?: return true
        val note = dao.operation(operationId)?.let { dao.note(it.entityId) }
        return note != null && !note.archived
    }

    private fun createRow(
        title: String,
        content: String,
        source: String,
        folderId: String?,
        captureKey: String?,
        attributes: JSONObject?,
        created: () -> Unit
    ): NoteRow {
        // Throws IllegalArgumentException for any source outside SOURCES.
        require(source in SOURCES)
        // Ids that VaultIds.isFolder accepts are neither stored as folderId nor treated as a
        // dependency.
        val colored = folderId?.takeUnless { VaultIds.isFolder(it) }
        val metadata = JSONObject()
            .put("title", title.trim().ifBlank { untitled() }).put("source", source)
        // Only these attribute keys are copied, and a key holding JSON null is skipped.
        listOf("tags", "audioUrl", "icon", "cover", "mediaSizes").forEach { key ->
            if (attributes?.has(key) == true && !attributes.isNull(key)) metadata.put(key, attributes[key])
        }
        colored?.let { metadata.put("folderId", it) }
        val body = putBody(content)
        captureKey?.let {
            dao.syncState("capture:$it")?.value?.let { operationId ->
                val operation = requireNotNull(dao.operation(operationId))
                // A stored payload carrying a legacy key is compared with that key added here too.
                if (JSONObject(operation.payload).has("legacyCaptureKey")) {
                    metadata.put("legacyCaptureKey", captureKey)
                }
                // A replay must produce the same metadata string and body hash as the first call.
                // The body parts have already been written by putBody, but they sit under that
                // same hash.
                if (operation.payload != metadata.toString() || operation.bodyRef != body) error("idempotency_key_reused")
                return requireNotNull(dao.note(operation.entityId))
            }
        }
        val id = UUID.randomUUID().toString()
        // The capture key becomes the operation id only in canonical UUID form. An uppercase UUID
        // fails the round trip, gets a random id and is then kept as legacyCaptureKey.
        val operationId = captureKey?.takeIf { runCatching { UUID.fromString(it).toString() == it } .getOrDefault(false) } ?: UUID.randomUUID().toString()
        if (captureKey != null && captureKey != operationId) metadata.put("legacyCaptureKey", captureKey)
        // Parents are the unacknowledged tail operations of the folder and of referenced unsynced
        // entries. Any parent makes the operation start as blocked_dependency.
        val parents = (folderDependency(colored) + referenceDependencies(content)).distinct()
        val version = UUID.randomUUID().toString()
        dao.putOperation(OutboxOperation(
            scope, operationId, "note", id, "create", 1, metadata.toString(), body,
            null, JSONArray(parents).toString(), version, deviceId,
            if (parents.isEmpty()) "pending" else "blocked_dependency"
        ))
        // Base and transaction both start at revision 1 with the new body, and the base carries
        // the same version as the operation.
        dao.putBase(EditorBase(scope, id, 1, body, metadata.getString("title"), body, version))
        dao.putTransaction(EditorTransaction(scope, id, 1, 1, body, metadata.getString("title"), operationId))
        // The row metadata is a copy of the payload with createdAt and listing added, so the
        // stored operation payload stays unchanged.
        val note = NoteRow(scope, id, null, metadata.getString("title"), body, body, BodyCodec.preview(content),
            JSONObject(metadata.toString()).put("createdAt", System.currentTimeMillis()).put("listing", BodyCodec.listing(content)).toString(),
            colored, source, metadata.stringOrNull("icon"), System.currentTimeMillis(), false, 1, tailOperationId = operationId, status = "pending")
        dao.putNote(note); index(note, content)
        // The capture mapping is written last, after the row and its index exist.
        captureKey?.let { dao.putSyncState(SyncState(scope, "capture:$it", operationId)) }
        created()
        return note
    }

    fun createFolder(name: String, parentId: String? = null): FolderRow {
        val folder = db.durable {
            val id = UUID.randomUUID().toString()
            val operationId = UUID.randomUUID().toString()
            val parents = folderDependency(parentId)
            val metadata = JSONObject().put("name", name.trim().ifBlank { untitled() })
            parentId?.let { metadata.put("parentId", it) }
            dao.putOperation(OutboxOperation(scope, operationId, "folder", id, "create", 1,
                metadata.toString(), null, null, JSONArray(parents).toString(), UUID.randomUUID().toString(),
                deviceId, if (parents.isEmpty()) "pending" else "blocked_dependency"))
            FolderRow(scope, id, null, metadata.getString("name"), parentId, tailOperationId = operationId).also(dao::putFolder)
        }
        // Unlike notes, folder creation has no idempotency key, so the event fires on every call.
        UsageEvents.folderCreated()
        return folder
    }

    internal fun folderDependency(id: String?): List<String> {
        if (id == null) return emptyList()
        val folder = requireNotNull(dao.folder(id)) { "folder_unavailable" }
        if (folder.scope != scope || folder.archived) error("folder_unavailable")
        // A tail operation that is missing from the outbox is still returned, because only the
        // acknowledged state drops it.
        return listOfNotNull(folder.tailOperationId).filter { dao.operation(it)?.state != "acknowledged" }
    }

    // Only references to existing entries with no remoteId yield dependencies. Unknown ids are
    // ignored.
    private fun referenceDependencies(content: String): List<String> = (REFERENCES.findAll(content) + WIKI_REFERENCES.findAll(content)).mapNotNull {
        val isNote = it.groupValues[1] == "note"
        if (isNote) dao.note(it.groupValues[2])?.takeIf { note -> note.remoteId == null }?.tailOperationId
        else dao.folder(it.groupValues[2])?.takeIf { folder -> folder.remoteId == null }?.tailOperationId
    }
        .filter { dao.operation(it)?.state != "acknowledged" }.toList()

    private fun replaceReferences(content: String, pattern: Regex) = pattern.replace(content) { match ->
        val kind = match.groupValues[1]
        val localId = match.groupValues[2]
        // A mapped id is rewritten in the same form it matched. For example, alrerix:note:abc
        // with remote id r1 becomes alrerix:note:r1. An unmapped reference to an existing
        // local-only entry fails with dependency_unavailable, and any other reference is left as
        // it is.
        dao.mapping(kind, localId)?.remoteId?.let {
            if (match.value.startsWith("alrerix://")) "alrerix://ref/v1/$kind/$it"
            else "alrerix:$kind:$it"
        } ?: if ((kind == "note" && ((dao.note(localId)?.remoteId == null) && dao.note(localId) != null)) || (kind == "folder" && ((dao.folder(localId)?.remoteId == null) && dao.folder(localId) != null))) error("dependency_unavailable") else match.value
    }
    // The ref URLs are rewritten first. WIKI_REFERENCES needs a colon right after alrerix, so
    // it cannot match the rewritten URLs.
    fun resolveReferences(content: String): String = replaceReferences(replaceReferences(content, REFERENCES), WIKI_REFERENCES)

    // The row returned is the one from record. compactIfNeeded runs after it unless compactJournal
    // is false.
    fun edit(id: String, title: String, content: String, compactJournal: Boolean = true): NoteRow = record(id, title, content).also { if (compactJournal) compactIfNeeded(id) }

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

    /**
     * Lands one finished capture's text in a note and tells where it went. [idempotencyKey] is the
     * delivery id: a replay returns the note the first delivery wrote and writes nothing. Without
     * a note, or when [noteId] is missing, archived or unresolved, the text becomes a new note
     * created under that key. A "block" [representation] writes [targetBlock] as a transcript
     * section: in place of the section [targetBlockId] while the note still holds it, else as a
     * new section at a quiet boundary; "plain" writes [captureText] as paragraphs. The cursor in
     * [targetInsertAfterId] is honoured only while the note still hashes to [expectedContentHash];
     * plain text is spliced inline there only when [inlineIfClean], otherwise it starts at the
     * next paragraph break. An [inlineIfClean] dictation whose live parts (`live:captureId:n`)
     * the editor already wrote into this note through the slot [targetSlotId] is not written again,
     * unless [expectedSlotHash] says the slot held other text than [captureText]. The stored
     * section markup carries no state, so [blockState] does not change what is written. A note
     * held open by an editor refuses with note_open, and [owner] must be this store's account.
     */
    @Suppress("UNUSED_PARAMETER")
    fun deliver(
        owner: String,
        captureId: String,
        captureText: String,
        noteId: String?,
        expectedContentHash: String?,
        idempotencyKey: String,
        representation: String,
        blockState: String?,
        targetBlockId: String?,
        targetBlock: TranscriptBlock?,
        targetInsertAfterId: String?,
        targetSlotId: String?,
        expectedSlotHash: String?,
        inlineIfClean: Boolean,
    ): NoteInsertResult = db.durable {
        check(owner == scopeOwner()) { "account_mismatch" }
        delivered(idempotencyKey)?.let { return@durable NoteInsertResult.InNote(it, false) }
        val block = targetBlock?.takeIf { representation == "block" }
        val note = noteId?.let { dao.note(it) }
        if (note == null || note.archived || note.bodyRef == null || note.status in setOf("needs_resolution", "download_required")) {
            // The new note's capture key is the delivery id, so a retry after a crash finds the
            // same row instead of creating a second one.
            val content = block?.let(NoteInsertMarkdown::block)
                ?: NoteInsertMarkdown.paragraphs(captureText).joinToString("\n\n")
            val row = createNote("", content, if (block != null) "transcription" else "dictation", null, idempotencyKey)
            markDelivered(idempotencyKey, row.id)
            return@durable NoteInsertResult.NewNote(row.id, if (noteId == null) "no_destination" else "destination_unavailable")
        }
        val id = note.id
        val live = deliveredInto(id).any { it.startsWith("live:$captureId:") }
        if (block == null && inlineIfClean && targetSlotId != null && live &&
            (expectedSlotHash == null || expectedSlotHash == BodyCodec.hash(captureText))
        ) {
            // The editor already holds the dictation in its slot.
            markDelivered(idempotencyKey, id)
            return@durable NoteInsertResult.InNote(id, true)
        }
        check(!editorHolds(id)) { "note_open" }
        val current = body(requireNotNull(note.bodyRef))
        val requested = targetInsertAfterId?.toIntOrNull()
            ?.takeIf { expectedContentHash == note.contentHash && it in 0..current.length }
        val updated = if (block != null) {
            val markup = NoteInsertMarkdown.block(block)
            val replaced = targetBlockId?.let { replaceSection(current, it, markup) }
            when {
                replaced != null -> replaced
                current.contains("data-block-id=\"${NoteInsertMarkdown.safeAttr(block.blockId)}\"") -> current
                else -> insertBlock(current, requested, markup)
            }
        } else {
            val paragraphs = NoteInsertMarkdown.paragraphs(captureText)
            if (paragraphs.isEmpty()) current
            else if (inlineIfClean || requested == null) insertText(current, requested, paragraphs)
            else insertBlock(current, requested, paragraphs.joinToString("\n\n"))
        }
        if (updated != current) edit(id, note.title, updated)
        markDelivered(idempotencyKey, id)
        NoteInsertResult.InNote(id, false)
    }

    /** The capture owner of this store's account: the hash of issuer and user the token gives. */
    private fun scopeOwner(): String =
        MessageDigest.getInstance("SHA-256")
            .digest("${scope.environmentId.substringAfter('|')}\n${scope.accountUserId}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Replaces the section holding [blockId] through its closing tag; null when it is gone. */
    private fun replaceSection(body: String, blockId: String, markup: String): String? {
        val attr = body.indexOf("data-block-id=\"${NoteInsertMarkdown.safeAttr(blockId)}\"").takeIf { it >= 0 } ?: return null
        val start = body.lastIndexOf('\n', attr) + 1
        if (!body.startsWith("<section", start)) return null
        val end = body.indexOf("</section>", attr).takeIf { it >= 0 } ?: return null
        return body.substring(0, start) + markup + body.substring(end + "</section>".length)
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
        val start = prefix.trimEnd()
        val outsideHtml = if (start.isBlank()) "" else "$start\n\n"
        return "$outsideHtml$markdown\n\n${body.substring(blockStart)}"
    }

    /** Inserts a selected transcript block as separate markdown only at a quiet boundary. */
    private fun insertBlock(body: String, at: Int?, block: String): String {
        val index = at?.let { body.indexOf("\n\n", it).takeIf { index -> index >= 0 } ?: body.length }
            ?.takeIf { htmlDepth(body.substring(0, it)) == 0 } ?: body.length
        val prefix = body.substring(0, index).trimEnd()
        val suffix = body.substring(index).trimStart('\n')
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
            else dao.putOperation(it.copy(state = "pending", retryAt = 0, lastError = null))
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


    /*
     * Reports notes, folder changes and editor changes whose queued outbox operations are stuck, and
     * lets a person retry or discard them. Every read and write goes through NotesDao, and the two
     * mutating methods run inside db.durable. Operation state strings drive each decision:
     * needs_resolution and the STOPPED states mark work waiting for a person, and acknowledged or
     * sending mark work that is never touched. A discard moves outward in steps: the operation itself,
     * then linked note operations, then operations that depended on any of them, and finally folder
     * and note rows.
     */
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
                tailOperationId = null,
                status = "saved_local",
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
                tailOperationId = null,
                status = if (shadow.bodyRef == null) "download_required" else "synced",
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
                id = noteId,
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
                    type = operation.entityType,
                    entityId = operation.entityId,
                    name = name,
                    creation = operation.command == "create" || operation.command == "createTag",
                    retrying = operation.state == "retry_wait",
                    waiting = dao.pending().count { operation.operationId in dependencies(it) },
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
            dao.putOperation(operation.copy(state = "pending", retryAt = 0L, lastError = null))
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
                        dependsOn = JSONArray(remaining).toString(),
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
            dao.putFolder(parent.copy(archived = true, tailOperationId = null))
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
                dao.putFolder(current.copy(archived = operationCleanup))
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
                    tailOperationId = stillWaiting?.operationId,
                    status = if (stillWaiting == null) "synced" else "pending",
                ),
            )
        }
        // Discarding an archive clears its stored trash record.
        if (operation.command == "archive") {
            // The record key is folderTrash: followed by the folder id.
            dao.deleteSyncState("folderTrash:${operation.entityId}")
        }
    }

    /*
     * Keeps one account's notes together with the outbox of sync operations that carry their edits,
     * and rewrites outbox rows through the DAO so pending edits can be restored, merged or handed
     * over. restoreAndApply takes a note out of an archived conflict: it sets aside the note's
     * unconfirmed operations and queues a restore, then a dependent update that carries their fields
     * forward. supersedeRejected and collapseUnsent both rewrite dependency chains. In each, a later
     * update inherits the base hash and remaining dependencies of the operation it replaces, and the
     * replaced one is marked resolved_locally so neither pass selects it again. The public mutating
     * methods run inside db.durable.
     */

    /**
     * Returns title and body for each version whose metadata has the label beforeDiscard. Metadata
     * that fails to parse counts as not matching, and versions without a bodyRef are skipped.
     */
    fun keptVersions(id: String): List<Pair<String, String>> {
        return dao.versions(id)
            .filter { version ->
                runCatching { JSONObject(version.metadata).optString("label") == "beforeDiscard" }
                    .getOrDefault(false)
            }
            .mapNotNull { version ->
                version.bodyRef?.let { ref -> version.title to body(ref) }
            }
    }

    /**
     * Fails before any write: IllegalArgumentException when there is no conflict or no note row,
     * and IllegalStateException when the conflict is not archived or an unconfirmed operation is
     * already sending.
     */
    fun restoreAndApply(id: String): NoteRow = db.durable {
        val conflict = dao.conflict(id)
            ?: throw IllegalArgumentException("conflict_unavailable")
        check(conflict.kind == "archived") { "not_in_trash" }
        val row = requireNotNull(dao.note(id)) { "note_unavailable" }
        val locallyOwned = unconfirmed(id)
        check(locallyOwned.none { it.state == "sending" }) { "sync_in_progress" }
        val forwarded = JSONObject().apply {
            // Payloads are merged in the order unconfirmed returns them, so a later value replaces
            // an earlier one for the same key. For example, title "A" followed by title "B"
            // forwards "B".
            locallyOwned.filter { it.command == "update" }.forEach { operation ->
                val fields = JSONObject(operation.payload)
                fields.keys().forEach { key ->
                    // Underscore-prefixed keys are not forwarded.
                    if (!key.startsWith("_")) put(key, fields.get(key))
                }
            }
            // Removed after the merge, because any update payload may have carried it.
            remove("legacyCaptureKey")
            // A blank title is dropped rather than forwarded.
            if (has("title") && optString("title").isBlank()) remove("title")
        }
        // Forward a content transition only when it exists.
        val contentUpdate = locallyOwned.firstOrNull {
            it.command == "update" && JSONObject(it.payload).optBoolean("contentChanged")
        }
        // Setting the flag to true or removing it means a false contentChanged copied from a
        // payload is never forwarded.
        if (contentUpdate != null) forwarded.put("contentChanged", true) else forwarded.remove("contentChanged")

        // Mark every unconfirmed local operation as resolved before the base moves.
        locallyOwned.forEach { operation ->
            dao.putOperation(operation.copy(
                state = "rejected_preserved",
                lastError = "resolved_locally",
            ))
        }
        // The conflict is resolved and the remote metadata recorded as the base before the base is
        // read, so the chain id comes from that newly recorded base. A fresh UUID is used only
        // when that base has no saveSessionId.
        dao.putConflict(conflict.copy(resolved = true))
        val restoreBase = conflict.remoteMetadata
        recordBase("note", id, JSONObject(restoreBase))
        val base = dao.base(id)
        val chain = base?.saveSessionId ?: UUID.randomUUID().toString()
        // The restore carries an empty payload and no dependencies, and uses the conflict's
        // remoteHash as its base.
        val restore = OutboxOperation(
            scope = scope,
            operationId = UUID.randomUUID().toString(),
            entityType = "note",
            entityId = id,
            command = "restore",
            sequence = nextSequence(id, row),
            payload = """{}""",
            bodyRef = row.bodyRef,
            baseHash = conflict.remoteHash,
            dependsOn = "[]",
            saveSessionId = chain,
            deviceId = deviceId,
        )
        dao.putOperation(restore)
        var last = restore
        // A follow-up update is queued only when some field survived forwarding. It takes the next
        // sequence and stays blocked until the restore is done.
        if (forwarded.length() > 0) {
            val update = OutboxOperation(
                scope = scope,
                operationId = UUID.randomUUID().toString(),
                entityType = "note",
                entityId = id,
                command = "update",
                sequence = restore.sequence + 1,
                payload = forwarded.toString(),
                bodyRef = row.bodyRef,
                baseHash = contentUpdate?.baseHash ?: conflict.remoteHash,
                // Runs only after the restore operation.
                dependsOn = JSONArray().put(restore.operationId).toString(),
                saveSessionId = chain,
                deviceId = deviceId,
                state = "blocked_dependency",
            )
            dao.putOperation(update)
            // The editor transaction ties the update's sequence to the base generation, and is
            // written only when a base exists and the note has a body.
            val editorBase = dao.base(id)
            if (editorBase != null && row.bodyRef != null) {
                dao.putTransaction(EditorTransaction(
                    scope, id, update.sequence, editorBase.generation,
                    row.bodyRef!!, row.title, update.operationId,
                ))
            }
            last = update
        }
        // The saved row points at the last queued operation: the update if one was made, otherwise
        // the restore.
        row.copy(
            archived = false,
            sequence = last.sequence,
            tailOperationId = last.operationId,
            status = "pending",
        ).also { dao.putNote(it) }
    }

    /**
     * Hands each stopped note update's base hash and dependencies to a later
     * pending update that depends on it and covers all of its fields.
     */
    fun supersedeRejected(): Int = db.durable {
        var count = 0
        val stopped = setOf("rejected_preserved", "permission_denied")
        // The pending list is queried again for each stopped operation, so a replacement rewritten
        // earlier in the same pass is seen with its new dependencies.
        dao.pending().filter {
            it.entityType == "note" && it.command == "update" &&
                it.state in stopped && it.lastError != "resolved_locally"
        }.forEach { old ->
            val replacement = dao.pending().firstOrNull { candidate ->
                candidate.entityId == old.entityId && candidate.command == "update" &&
                    candidate.envelope == null &&
                    old.operationId in dependsOnIds(candidate) &&
                    payloadFields(candidate).containsAll(payloadFields(old))
            } ?: return@forEach
            // Example: the replacement depends on [old, X] and old depends on [Y], which gives [X,
            // Y]. If X and Y are both acknowledged, the list is empty and the replacement becomes
            // pending.
            val dependencies = dependsOnIds(replacement).filter { it != old.operationId }
                .plus(dependsOnIds(old))
                .filter {
                    // Acknowledged dependencies no longer block.
                    dao.operation(it)?.state != "acknowledged"
                }
                .distinct()
            dao.putOperation(
                replacement.copy(
                    // The replacement takes over the rejected operation's base hash.
                    baseHash = old.baseHash,
                    dependsOn = JSONArray(dependencies).toString(),
                    state = if (dependencies.isEmpty())
                        "pending" else "blocked_dependency",
                ),
            )
            // The stopped operation keeps its state and is only marked resolved locally.
            dao.putOperation(
                old.copy(lastError = "resolved_locally"),
            )
            count++
        }
        count
    }.toInt()

    /**
     * Excludes the same keys that restoreAndApply drops when forwarding, so coverage compares only
     * fields that would be sent.
     */
    private fun payloadFields(operation: OutboxOperation): Set<String> {
        val payload = JSONObject(operation.payload)
        return payload.keys().asSequence()
            .filterNot { key -> key.startsWith("_") || key == "legacyCaptureKey" }
            .toSet()
    }

    /**
     * dependsOn holds a JSON array of operation ids. Malformed JSON throws a JSONException out of
     * the enclosing durable block.
     */
    private fun dependsOnIds(operation: OutboxOperation): List<String> {
        val array = JSONArray(operation.dependsOn)
        return List(array.length()) { array.getString(it) }
    }

    /** Runs the automatic outbox cleanups. */
    fun settleObvious(): Int = db.durable {
        // Returns the two cleanups' counts added together, with collapseUnsent run first.
        collapseUnsent() + trashWins()
    }.toInt()

    private fun dependencies(op: OutboxOperation) =
        JSONArray(op.dependsOn).let { array -> List(array.length()) { array.getString(it) } }

    /**
     * Only updates that were never attempted, have no envelope, are not vault entities and are not
     * already resolved can be merged.
     */
    private fun unsentNoteUpdate(op: OutboxOperation?): Boolean = op != null &&
        op.entityType == "note" && op.command == "update" &&
        !VaultIds.isVault(op.entityId) && op.envelope == null &&
        op.attempt == 0 && op.lastError != "resolved_locally" &&
        op.state in setOf("pending", "blocked_dependency")

    /**
     * Repeats passes until one pass merges nothing. A chain A, then B depending on A, then C
     * depending on B, ends as a single update holding all three payloads.
     */
    internal fun collapseUnsent(): Int {
        var count = 0
        do {
            var changed = false
            dao.pending().filter(::unsentNoteUpdate).forEach { child ->
                val current = dao.operation(child.operationId)
                    ?.takeIf(::unsentNoteUpdate) ?: return@forEach
                // Only a child with exactly one dependency is merged into its parent.
                val parentId = dependencies(current).singleOrNull() ?: return@forEach
                val parent = dao.operation(parentId)
                    ?.takeIf { unsentNoteUpdate(it) && it.entityId == current.entityId }
                    ?: return@forEach
                // Skip when another pending operation also depends on the parent.
                if (dao.pending().any { it.operationId != current.operationId &&
                        parent.operationId in dependencies(it) }) return@forEach
                val payload = JSONObject(parent.payload)
                val fields = JSONObject(current.payload)
                // The child's values override the parent's. For example, a parent {title:"a", x:1}
                // and a child {title:"b"} give {title:"b", x:1}.
                fields.keys().forEach { key -> payload.put(key, fields.get(key)) }

                // The child inherits the parent's dependencies that are not yet acknowledged. When
                // none remain, the child becomes pending.
                val inherited = dependencies(parent)
                    .filter { dao.operation(it)?.state != "acknowledged" }
                dao.putOperation(
                    current.copy(
                        payload = payload.toString(),
                        // The merged update keeps the parent's base hash.
                        baseHash = parent.baseHash,
                        dependsOn = JSONArray(inherited).toString(),
                        state = if (inherited.isEmpty())
                            "pending" else "blocked_dependency",
                    ),
                )
                // The unsent parent is folded into the child and set aside.
                dao.putOperation(
                    parent.copy(
                        state = "rejected_preserved",
                        lastError = "resolved_locally",
                    ),
                )
                changed = true
                count++
            }
        } while (changed)
        // Counts every fold made across all passes.
        return count
    }

    /*
     * Keeps the notes, folders and outbox of unsent operations for one account scope on this device.
     * record and editMetadata either fold a change into the note's unsent update or queue a new one,
     * chain it after the note's tail operation through dependsOn, and mark the note pending.
     * trashWins, reissue and saveAsNewNote stop operations by marking them rejected_preserved with
     * lastError resolved_locally, then rewrite dependencies and tail pointers so the remaining queue
     * can still be sent. dependsOn is always a JSON array string of operation IDs, and an operation is
     * blocked_dependency exactly when that list is non-empty after acknowledged entries are dropped.
     */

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
                    attempt = 0,
                    retryAt = 0L,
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
        val metadata = editorVersionPresentation(JSONObject(note.metadata)
            .put("icon", note.icon ?: JSONObject.NULL)
            .put("folderId", note.folderId ?: JSONObject.NULL))
            .put("summary", editorVersionSummary(body(ref)))
            .put("hash", BodyCodec.hash(body(ref)))
        // The label key is added only when a label is given, so an unlabeled version has no label
        // entry at all.
        label?.let { metadata.put("label", it) }
        // Each call makes a new random id and timestamp, so saving the same body twice gives two
        // distinct versions.
        return EditorVersion(scope, UUID.randomUUID().toString(), id, note.title, ref, origin, System.currentTimeMillis(), metadata = metadata.toString()).also {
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
        dao.putOperation(op); dao.putNote(note.copy(archived = true, sequence = sequence, tailOperationId = operationId, status = "pending"))
    }

    fun pin(id: String, pinned: Boolean) {
        pinEntity("note", id, pinned)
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
                }.forEach { forgetPurged(setOf(it.id), emptySet()) }
            }
    }



    /**
     * Applies a metadata patch to a note and queues it for sync, either folded into an unsent
     * update or as a new update operation.
     */
    fun editMetadata(
        id: String,
        patch: JSONObject,
    ): NoteRow = db.durable {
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
        if (changes.length() == 0) return@durable note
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
            tailOperationId = operation.operationId,
            status = if (dao.conflict(id) != null) "needs_resolution" else "pending"
        )
        dao.putNote(updated)
        // The search title is refreshed only when the title actually changed.
        if (changes.has("title")) dao.searchTitle(id, updated.title)
        updated
    }

    /*
     * Keeps an account's local notes and folders in step with remote data, with each public method
     * running as one `db.durable` block. `acceptRemote` and `acceptFolder` always write a remote
     * shadow first, then touch the visible row only when no local work is pending. `acceptPurged`
     * shadows deletions and forgets the entity once nothing local is outstanding. `markConflict` parks
     * an operation and its note in `needs_resolution`, and `resolve` later closes that conflict,
     * either queuing a fresh update or adopting the remote copy. The shared `openInEditor` counts
     * decide whether a new remote body waits instead of replacing the one being edited.
     */
    /** Persists a remote note listing or its committed content. */
    fun acceptRemote(
        remote: JSONObject,
        content: String? = null,
        markWaitingDownload: Boolean = true,
        operationId: String? = null,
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
                remote.isArchived(),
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
            archived = remote.isArchived(),
            sequence = current?.sequence ?: 0,
            acknowledgedSequence = current?.acknowledgedSequence ?: 0,
            tailOperationId = current?.tailOperationId,
            status = when {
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
                forgetPurged(setOf(id), emptySet())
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
                forgetPurged(emptySet(), setOf(id))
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
        dao.putShadow(RemoteShadow(scope, "folder", id, row.toString(), null, null, row.isArchived()))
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
                row.isArchived(),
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
        dao.putOperation(operation.copy(state = "needs_resolution", lastError = kind))
        dao.putNote(current.copy(status = "needs_resolution"))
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
                    lastError = "resolved_locally",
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
            return@durable current.copy(sequence = sequence, tailOperationId = operationId, status = "pending").also { dao.putNote(it) }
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
            archived = remote.isArchived() || conflict.kind == "missing",
            acknowledgedSequence = current.sequence,
            tailOperationId = null,
            status = if (conflict.remoteBodyRef == null) "download_required" else "synced",
        )
        dao.putNote(resolved)
        // The search index is rebuilt only when a remote body is available.
        conflict.remoteBodyRef?.let { index(resolved, body(it)) }
        resolved
    }


    /*
     * Keeps one account's local notes in step with sync: it stamps sync bases, parks and adopts remote
     * versions, turns conflicting editor content into resolution entries, tracks which notes editors
     * hold, and serves prefix full-text search. Every read and write goes through the dao, and each
     * write carries the store's scope. Edits that must land together run inside db.durable. Sequence
     * numbers come from nextSequence, so outbox operations and editor transactions share one ordering
     * per note. The open-editor counts live in the companion, so every store instance shares them.
     */
    // One past the larger of the note's sequence and the highest recorded editor transaction.
    internal fun nextSequence(id: String, note: NoteRow?): Long =
        maxOf(note?.sequence ?: 0L, dao.maxTransactionSequence(id) ?: 0L) + 1L

    // Pending note operations that were not resolved locally.
    internal fun unconfirmed(id: String) =
        dao.pendingFor(id).filter { it.entityType == "note" && it.lastError != "resolved_locally" }
    /**
     * Checks editor steps first, so the outbox query runs only when no editor step is pending.
     */
    internal fun hasLocalChanges(id: String) = editorStepsPending(id) || unconfirmed(id).isNotEmpty()

    /**
     * Returns the stamp that recordBase wrote under the same key, or null if none was ever
     * recorded.
     */
    internal fun baseRevision(type: String, id: String) =
        dao.syncState("syncBase:$type:$id")?.let { JSONObject(it.value) }

    internal fun recordBase(type: String, id: String, row: JSONObject) {
        // A row with neither revision field leaves any earlier stamp in place.
        if (!row.has("revision") && !row.has("lifecycleRevision")) return
        val key = "syncBase:$type:$id"
        // optLong stores a missing field as 0, so {"revision":7} is stamped as revision 7 and
        // lifecycleRevision 0.
        val stamp = JSONObject()
            .put("revision", row.optLong("revision"))
            .put("lifecycleRevision", row.optLong("lifecycleRevision"))
        dao.putSyncState(SyncState(scope, key, stamp.toString()))
    }

    /**
     * A blank stored value counts as nothing waiting.
     */
    fun remoteWaiting(id: String) =
        dao.syncState("remoteWaiting:$id")?.value?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }

    // Accepts the waiting remote version when there are no local changes; otherwise
    // the wait is cleared and an unsent content edit becomes a conflict. Without a
    // body to adopt the wait is cleared as well.
    fun adoptRemote(id: String): Boolean = db.durable {
        val shadow = dao.shadow("note", id)
        val note = dao.note(id)
        val parked = remoteWaiting(id)
        // With no body to adopt, the wait is dropped; the result is true only when a shadow exists
        // and the note already uses the shadow's body reference.
        if (shadow?.bodyRef == null || note == null || parked == null) {
            dao.deleteSyncState("remoteWaiting:$id")
            return@durable shadow != null && note?.bodyRef == shadow.bodyRef
        }
        // The shadow's hash travels inside the metadata handed to acceptRemote.
        val metadata = JSONObject(shadow.metadata).put("contentHash", shadow.contentHash)
        val body = body(shadow.bodyRef)
        if (!hasLocalChanges(id)) {
            acceptRemote(metadata, body, false)
            return@durable true
        }
        dao.deleteSyncState("remoteWaiting:$id")
        val unsentEdit = unsentUpdate(note)
        // Only an unsent edit that changed content, on a note with no open conflict, becomes a
        // conflict; a title-only edit is left alone and false is still returned.
        if (unsentEdit != null && dao.conflict(id) == null &&
            JSONObject(unsentEdit.payload).optBoolean("contentChanged")
        ) {
            markConflict(unsentEdit, metadata, body)
        }
        false
    }

    // Records the editor's content as a content conflict against the note's current
    // body: an outbox operation, an editor transaction, a conflict entry and the
    // updated note row, all in one transaction.
    internal fun editorConflict(
        id: String,
        title: String,
        content: String,
        base: EditorBase,
    ): NoteRow = db.durable {
        // Throws when the note or its body reference is missing.
        val note = requireNotNull(dao.note(id))
        val existing = putBody(content)
        val bodyRef = requireNotNull(note.bodyRef)
        // If the editor content resolves to the body the note already has, nothing is recorded and
        // the note comes back unchanged.
        if (existing == bodyRef) return@durable note
        val sequence = nextSequence(id, note)
        val opId = UUID.randomUUID().toString()
        // The title is sent only when it is non-blank and differs from the note's title.
        val payload = JSONObject().put("contentChanged", true)
            .apply { if (title.isNotBlank() && title != note.title) put("title", title) }.toString()
        dao.putOperation(OutboxOperation(scope, opId, "note", id, "update", sequence, payload, existing,
            baseHash = base.contentHash, dependsOn = "[]",
            saveSessionId = base.saveSessionId, deviceId = deviceId, state = "needs_resolution",
            0, 0L, null, null, "content"))
        dao.putTransaction(EditorTransaction(scope, id, sequence, base.generation, existing,
            title, opId))
        // A blank editor title falls back to the note's title; the remote side records the note's
        // current title, hash and metadata.
        val folder = title.ifBlank { note.title }
        dao.putConflict(NoteConflict(scope, opId, id, existing, bodyRef,
            baseHash = base.contentHash, localTitle = folder, remoteTitle = note.title,
            remoteHash = note.contentHash, remoteMetadata = JSONObject(note.metadata).toString(),
            sequence = sequence, "content"))
        // The note now points at the editor's body and stays pending until the conflict is
        // resolved.
        val row = note.copy(
            bodyRef = existing,
            preview = BodyCodec.preview(content),
            metadata = JSONObject(note.metadata).put("listing", BodyCodec.listing(content)).toString(),
            updatedAt = System.currentTimeMillis(),
            sequence = sequence,
            tailOperationId = opId,
            status = "needs_resolution",
        )
        dao.putNote(row)
        index(row, content)
        row
    }

    /**
     * Counts only format-2 steps from the base's engine generation past engineThroughSeq: with
     * throughSeq 10, steps 9 and 11 give true because of 11.
     */
    internal fun editorStepsPending(id: String): Boolean {
        val base = dao.base(id) ?: return false
        val generation = base.engineGeneration ?: return false
        return dao.transactions(id).any {
            it.formatVersion == 2 && it.engineGeneration == generation &&
                (it.engineSeq ?: 0L) > base.engineThroughSeq
        }
    }
    // A note is held while an editor has it open or unsent editor steps remain.
    internal fun editorHolds(id: String) =
        (openInEditor[id] ?: 0) > 0 || editorStepsPending(id)
    internal fun index(note: NoteRow, content: String) {
        // Deleting first keeps a single search row per note.
        dao.deleteSearch(note.id)
        // Inline base64 data is removed before tags, and both are replaced by spaces so that
        // neighbouring words stay apart.
        dao.putSearch(NoteSearchRow(note.id, note.title, INLINE_DATA.replace(content, " ").replace(Regex("<[^>]*>"), " ")))
    }

    // Builds a prefix-match query from up to 20 word terms; titlesOnly limits it to
    // the title column. Returns null when the text has no terms.
    private fun ftsQuery(text: String, titlesOnly: Boolean): String? {
        // "re-sync notes" yields re, sync and notes, giving "re*" "sync*" "notes*" or title:re*
        // title:sync* title:notes*.
        val terms = Regex("[\\p{L}\\p{N}_]+").findAll(text).map { it.value }.take(20).toList()
        if (terms.isEmpty()) return null
        return terms.joinToString(" ") { term ->
            if (titlesOnly) "title:${term}*" else "\"$term*\""
        }
    }

    /**
     * Returns 0 without querying when the text has no terms.
     */
    fun searchCount(text: String, titlesOnly: Boolean): Int =
        ftsQuery(text, titlesOnly)?.let { dao.searchCount(it) } ?: 0

    fun search(text: String, titlesOnly: Boolean = false, limit: Int = 200): List<NoteSearchHit> {
        val query = ftsQuery(text, titlesOnly) ?: return emptyList()
        // A zero or negative limit is raised to 1.
        return dao.search(query, limit.coerceAtLeast(1))
    }
    fun recordState(name: String, value: String) = db.durable { dao.putSyncState(SyncState(scope, name, value)) }


    companion object {
        const val BEFORE_DISCARD = "beforeDiscard"
        const val COMPACT_AFTER = 64
        const val DISCARDED = "discarded"
        const val REMOTE_WAITING = "remoteWaiting:"
        const val RESOLVED_LOCALLY = "resolved_locally"
        const val RETRY_NOTICE_AFTER = 5
        const val SYNC_BASE = "syncBase:"
        private const val TAG = "LocalNotes"
        const val COMPACTION_THRESHOLD = 64
        /**
         * Open-editor counts per note id are shared by every store instance, and a missing id
         * counts as 0. Keyed only by note id and shared across all stores and accounts.
         */
        val openInEditor = ConcurrentHashMap<String, Int>()
        private val WIKI_REFERENCES = Regex("alrerix:(note|folder):([A-Za-z0-9_-]+)")
        private val REFERENCES = Regex("alrerix://ref/v1/(note|folder)/([A-Za-z0-9_-]+)")
        // Note sources kept by saveAsNewNote; a null or unknown source becomes "manual".
        private val SOURCES = setOf("manual", "dictation", "live", "transcription", "reader")
        /**
         * Matches a data URI with any media type, optional parameters and a base64 payload,
         * ignoring case.
         */
        private val INLINE_DATA = Regex("data:[\\w.+-]+/[\\w.+-]+(?:;[\\w.+=-]+)*;base64,[A-Za-z0-9+/=]*", RegexOption.IGNORE_CASE)
        /**
         * Entity types that stuckChanges reports and discardChange accepts; note operations are
         * handled by the stuck-note methods instead.
         */
        val OTHER_TYPES = setOf("folder", "editor_relation", "editor_tag", "editor_preferences")
        /**
         * Counts nested opens, so each one needs a matching editorClosed.
         */
        fun editorOpened(id: String) { openInEditor.merge(id, 1, Int::plus) }

        // Drops the entry once the last editor closes.
        fun editorClosed(id: String) { openInEditor.computeIfPresent(id) { _, n -> (n - 1).takeIf { it > 0 } } }
        // Earlier operations in these states, along with needs_resolution, are the only ones
        // trashWins lets a discard supersede.
        /**
         * Operation states that count as stopped; only these states let retryChange reissue an
         * operation instead of resetting it to pending. A retry_wait with error "timeout" waits
         * for the person at attempt 5 but not at attempt 4; "offline" never does, and
         * resolved_locally excludes every state.
         */
        val STOPPED = setOf("rejected_preserved", "permission_denied")
        // A retry_wait that is not merely offline waits for the person after five attempts.
        fun waitsForPerson(op: OutboxOperation) =
            op.lastError != "resolved_locally" && (op.state == "needs_resolution" ||
                op.state in STOPPED || (op.state == "retry_wait" && op.lastError != "offline" && op.attempt >= 5))
    }
}
