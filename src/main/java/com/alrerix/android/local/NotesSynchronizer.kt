package com.alrerix.android.local

import android.util.Log
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.SessionManager
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Fetches Convex truth and applies metadata plus compact bodies. */
class NotesSynchronizer(
    private val store: LocalNotesStore,
    private val remote: NotesRemote,
    private val isActive: () -> Boolean,
    private val now: () -> Long = System::currentTimeMillis,
    private val jitter: () -> Long = { Random.nextLong(1_000) },
) {
    private val dao = store.dao
    companion object {
        const val FEED_CURSOR = "sync:feedCursor"
        private const val FEED_PAGE = 100
        private const val FEED_PENDING_ACK = "sync:feedPendingAck"
        const val OFFLINE_NOTES = "offlineNotes"
        private val TASK_TYPES = setOf("task", "taskProject")
        private val CAUSES = setOf("validation", "quota", "permission_denied", "entity_trashed", "entity_purged", "unknown")
    }

    // Every remote call goes through this check, so a session that has ended raises
    // SessionExpiredException before any network request is made.
    private fun checkActive() { if (!isActive()) throw SessionManager.SessionExpiredException() }
    private fun query(path: String, args: JSONObject): JSONObject { checkActive(); return remote.query(path, args) }
    private fun mutation(path: String, args: JSONObject): JSONObject { checkActive(); return remote.mutation(path, args) }

    private var capabilities: JSONObject? = null
    // Separates "not asked yet" from "asked and rejected": capabilities alone can be null either
    // way. refresh clears this flag so each refresh asks again, while refreshChanges reuses
    // whatever was read last.
    private var capabilitiesRead = false
    private var foreignApplied = 0
    // Keeps the server's announcement only when both protocolVersion and payloadVersion equal 1.
    // Anything else caches null, so announced() answers false and refresh falls back to the
    // catalog path.
    private fun capabilities(): JSONObject? {
        if (!capabilitiesRead) {
            checkActive()
            val announced = remote.capabilities()
            capabilities = announced.takeIf {
                it != null && it.optInt("protocolVersion") == 1 && it.optInt("payloadVersion") == 1
            }
            capabilitiesRead = true
        }
        return capabilities
    }
    // True only when capabilities exist, the named array exists, and one entry equals the domain
    // exactly. Any missing piece yields null, which the == true comparison turns into false.
    private fun announced(list: String, domain: String) =
        capabilities()?.optJSONArray(list)?.let { values ->
            (0 until values.length()).any { values.optString(it) == domain }
        } == true

    /** Returns the exact content verified against the compact value and all canonical parts. */
    fun hydrate(row: JSONObject): String {
        // A row without contentBodyId carries its whole text inline. That text is returned
        // directly and is checked against contentHash only when the row has one.
        val bodyId = stringOrNull(row, "contentBodyId") ?: return row.getString("content").also {
            stringOrNull(row, "contentHash")?.let { hash ->
                check(hash == BodyCodec.hash(it)) { "body_corrupt" }
            }
        }
        // The offset counts parts consumed so far and bytes is the running byte total. The
        // descriptor is the first page, and its partCount, bytes, sha256 and encoding must match
        // on every later page.
        val parts = mutableListOf<String>(); var offset = 0; var bytes = 0L; var descriptor: JSONObject? = null
        while (true) {
            val page = query("documentBodies:readPage", JSONObject().put("bodyId", bodyId).put("offset", offset))
            val head = descriptor ?: page.also { descriptor = it }
            val items = page.getJSONArray("texts"); val count = page.getInt("partCount"); val total = page.getLong("bytes")
            // Each part holds at least one byte, so partCount cannot exceed the total bytes. A
            // page holds 1 to 4 texts and may not run past partCount: with partCount 6 and offset
            // 4, a page of 3 texts gives 7 > 6 and fails.
            check(count in 1..total && total > 0 && items.length() in 1..4 && offset + items.length() <= count) { "body_incomplete" }
            check(listOf("partCount", "bytes", "sha256", "encoding").none { page.get(it) != head.get(it) }) { "body_incomplete" }
            check(page.getString("encoding") == "text") { "body_incomplete" }
            repeat(items.length()) { index ->
                val part = items.getString(index); val partBytes = BodyCodec.bytes(part).size
                check(partBytes in 1..256_000) { "body_incomplete" }
                // The running sum catches an oversized body part by part, before the whole text is
                // joined.
                bytes += partBytes; check(bytes <= total) { "body_corrupt" }
                parts.add(part)
            }
            offset += items.length()
            // Reading stops once the offset reaches the first page's partCount. For 6 parts served
            // as 4 then 2, the offset goes 4, then 6, and the loop breaks.
            if (offset >= head.getInt("partCount")) break
        }
        val text = parts.joinToString(""); val head = checkNotNull(descriptor)
        // The joined text must match the descriptor's byte length and sha256. It must then also
        // match the row's own contentHash, when the row has one.
        check(BodyCodec.bytes(text).size.toLong() == head.getLong("bytes") && BodyCodec.hash(text) == head.getString("sha256")) { "body_corrupt" }
        stringOrNull(row, "contentHash")?.let { check(BodyCodec.hash(text) == it) { "body_corrupt" } }
        return text
    }

    /** Fetches a document, yielding an empty object when the server reports it as not found. */
    private fun get(remoteId: String): JSONObject = try {
        query("documents:get", JSONObject().put("id", remoteId).put("bodyProtocol", 1))
    } catch (error: ConvexClient.ConvexException) {
        if (error.message?.contains("Document not found") == true) JSONObject() else throw error
    }

    // Notes without a remoteId exist only locally and are skipped. After the server copy is
    // accepted, any existing conflict is marked again against that fresh copy, with reason
    // "archived" or "content" depending on isArchived.
    fun open(id: String) {
        val note = requireNotNull(dao.note(id))
        val remoteId = note.remoteId ?: return
        val server = get(remoteId)
        if (!server.has("_id")) { preserveMissing(note); return }
        val body = hydrate(server)
        store.acceptRemote(server, body)
        val conflict = dao.conflict(id) ?: return
        val operation = requireNotNull(dao.operation(conflict.operationId))
        store.markConflict(operation, server, body, if (isArchived(server)) "archived" else "content")
    }

    /** Caches version summaries page by page, refusing a repeated page cursor. */
    fun cacheEditorVersions(id: String) {
        val remoteId = dao.note(id)?.remoteId ?: return
        var cursor: Any? = null
        // A server that hands back a continueCursor it already sent would loop forever, so a
        // repeat fails with "repeated_page".
        val seen = mutableSetOf<String>()
        while (true) {
            val response = query(
                "documents:listVersionsPage",
                JSONObject().put("documentId", remoteId).put("bodyProtocol", 1)
                    .put("summariesOnly", true)
                    .put("paginationOpts", JSONObject().put("numItems", 8).put("cursor", cursor ?: JSONObject.NULL))
            )
            val page = response.getJSONArray("page")
            // The session is checked again after the fetch, so nothing is written to the database
            // once the session has ended.
            checkActive()
            store.db.durable {
                // Remote ids of versions that are not mirrored under their own remote id.
                val known = dao.versions(id).mapNotNull { row ->
                    row.remoteId.takeIf { row.id != row.remoteId }
                }.toSet()
                repeat(page.length()) { position ->
                    val version = page.getJSONObject(position); val remoteVersionId = version.getString("_id")
                    // Versions already mirrored under a different local id are skipped, so a page
                    // never creates a second row for them.
                    if (remoteVersionId in known) return@repeat
                    val local = dao.version(remoteVersionId)
                    // A cached bodyRef from an existing row is carried over, so a body fetched
                    // earlier survives. Old metadata is kept only if it already holds a summary;
                    // otherwise it is rebuilt from this page.
                    dao.putRemoteVersion(
                        EditorVersion(
                            scope = store.scope,
                            id = remoteVersionId,
                            noteId = id,
                            title = version.getString("title"),
                            bodyRef = local?.bodyRef,
                            kind = version.optString("origin", "manual"),
                            createdAt = version.getLong("createdAt"),
                            remoteId = remoteVersionId,
                            metadata = local?.metadata?.takeIf { JSONObject(it).has("summary") } ?: versionMetadata(version)
                        )
                    )
                }
            }
            if (response.getBoolean("isDone")) return
            val next = response.getString("continueCursor")
            check(seen.add(next)) { "repeated_page" }
            cursor = next
        }
    }

    /** Loads a version body, fetching and caching it when it is not stored locally. */
    fun readEditorVersion(noteId: String, versionId: String): String {
        val version = requireNotNull(dao.version(versionId))
        // The version must belong to the current scope and to the requested note before anything
        // is fetched for it.
        check(version.scope == store.scope && version.noteId == noteId)
        // A stored body is returned without any network request.
        version.bodyRef?.let { return store.body(it) }
        val remoteId = requireNotNull(dao.note(noteId)?.remoteId)
        val server = query("documents:getVersion", JSONObject().put("documentId", remoteId)
            .put("versionId", requireNotNull(version.remoteId)).put("bodyProtocol", 1))
        // The server must answer with the same version id and parent document that were asked for,
        // otherwise the call fails with "version_identity".
        check(server.getString("_id") == version.remoteId && server.getString("documentId") == remoteId) { "version_identity" }
        val body = hydrate(server)
        checkActive()
        store.db.durable {
            dao.putRemoteVersion(
                version.copy(bodyRef = store.putBody(body), metadata = versionMetadata(server))
            )
        }
        return body
    }

    // The summary counts as complete when the content is not a preview, or when the preview text
    // is shorter than 1,999 characters.
    private fun versionMetadata(row: JSONObject): String =
        editorVersionPresentation(row).put(
            "summary",
            editorVersionSummary(
                row.optString("content"),
                !row.optBoolean("contentIsPreview") || row.optString("content").length < 1_999
            )
        ).toString()

    // The outage is recorded as an error. Only when the note's tail operation exists and is not
    // acknowledged is a "missing" conflict marked, using a server object that holds just the local
    // title and no body.
    private fun preserveMissing(note: NoteRow) {
        store.recordState("error", "remote_unavailable")
        val operation = note.tailOperationId?.let(dao::operation)?.takeIf { it.state != "acknowledged" } ?: return
        store.markConflict(operation, JSONObject().put("title", note.title), null, "missing")
    }

    // The default lock is a fresh ReentrantLock, which excludes nothing; callers share a lock to
    // serialise with other writers. readChanges receives the lock, while the catalog path holds it
    // throughout. Each open takes the lock separately, so other holders can interleave between
    // notes.
    fun refresh(lock: Lock = ReentrantLock()) {
        checkActive()
        store.recordState("refresh", "running")
        capabilitiesRead = false
        try {
            val feed = announced("changeDomains", "documents") && announced("changeDomains", "folders")
            val ids = if (feed) readChanges(lock) else lock.withLock { refreshCatalog() }
            ids.forEach { id -> lock.withLock { open(id) } }
            // The feed is confirmed only after every open has returned; an exception in any open
            // skips it.
            if (feed) lock.withLock { confirmFeed() }
            lock.withLock {
                store.mergeDuplicateCopies()
                refreshEditorTaxonomy()

                // A failure in relation projection is logged and recorded, but it does not abort
                // the refresh: preferences and the profile still refresh.
                try {
                    checkActive()
                    remote.editorRelations()?.let { relations ->
                        checkActive()
                        // Pending local relation edits keep the local projection.
                        store.db.durable {
                            // Pending relation edits are checked inside the durable block, so the
                            // check and the projection happen together.
                            if (dao.pending().none { it.entityType == "editor_relation" })
                                projectEditorRelations(store, relations)
                        }
                    }
                } catch (error: Exception) {
                    Log.e("NotesSync", "Relation projection remains local", error)
                    store.recordState("editor:relationsError", errorCode(error))
                }
                refreshEditorPreferences()
                refreshProfile()
            }
            // Success clears the error. On failure the catch records the error code and rethrows,
            // and finally always returns the refresh state to "idle".
            store.recordState("lastRefresh", now().toString()); store.recordState("error", "")
        } catch (error: Exception) { store.recordState("error", errorCode(error)); throw error }
        finally { store.recordState("refresh", "idle") }
    }

    fun refreshChanges(lock: Lock = ReentrantLock()): Boolean {
        checkActive()
        // Returns false without touching the feed when either domain is not announced. It relies
        // on capabilities cached by an earlier call, because this method never resets
        // capabilitiesRead.
        if (!announced("changeDomains", "documents") || !announced("changeDomains", "folders")) return false
        // The counter is reset before the changes are read, so confirmFeed sees only the foreign
        // changes applied in this round.
        foreignApplied = 0
        readChanges(lock).forEach { id -> lock.withLock { open(id) } }
        lock.withLock { confirmFeed(foreignApplied > 0) }
        return true
    }

    @Throws(JSONException::class)
    private fun offlineNotes(): Set<String> {
        // A missing or blank state yields an empty set. Otherwise the value is parsed as a JSON
        // array of strings, and malformed JSON throws JSONException.
        val encoded = dao.syncState("offlineNotes")?.value?.takeIf(String::isNotBlank) ?: return emptySet()
        return JSONArray(encoded).let { value -> List(value.length(), value::getString).toSet() }
    }

}
