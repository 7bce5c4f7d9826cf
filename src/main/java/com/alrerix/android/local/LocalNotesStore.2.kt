/*
 * Keeps the notes and folders of one account scope in a local database, and records each creation
 * as an outbox operation in the same database. Note bodies are stored as ordered parts under their
 * hash and are checked against that hash when read back. Creation work runs inside db.durable and
 * writes the operation, editor base, transaction, row and index together. A capture key makes a
 * repeated note creation return the first row. References to unsynced notes or folders become
 * parent dependencies, and resolveReferences later swaps local ids for mapped remote ids.
 */
package com.alrerix.android.local

import com.alrerix.android.net.UsageEvents
import com.alrerix.android.vault.VaultIds
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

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
            colored, source, metadata.stringOrNull("icon"), System.currentTimeMillis(), false, 1, tailOperationId = operationId, syncState = "pending")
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
    companion object {
        const val BEFORE_DISCARD = "beforeDiscard"
        const val COMPACT_AFTER = 64
        const val DISCARDED = "discarded"
        const val REMOTE_WAITING = "remoteWaiting:"
        const val RESOLVED_LOCALLY = "resolved_locally"
        const val RETRY_NOTICE_AFTER = 5
        const val SYNC_BASE = "syncBase:"
        private val openInEditor = ConcurrentHashMap<String, Int>()
        private val WIKI_REFERENCES = Regex("alrerix:(note|folder):([A-Za-z0-9_-]+)")
        private val REFERENCES = Regex("alrerix://ref/v1/(note|folder)/([A-Za-z0-9_-]+)")
        private val SOURCES = setOf("manual", "dictation", "live", "transcription", "reader")
        /**
         * Matches a data URI with any media type, optional parameters and a base64 payload,
         * ignoring case.
         */
        private val INLINE_DATA = Regex("data:[\\w.+-]+/[\\w.+-]+(?:;[\\w.+=-]+)*;base64,[A-Za-z0-9+/=]*", RegexOption.IGNORE_CASE)
        private val OTHER_TYPES = setOf("folder", "editor_relation", "editor_tag", "editor_preferences")
        private val STOPPED = setOf("rejected_preserved", "permission_denied")
    }
}
