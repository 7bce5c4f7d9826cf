package com.alrerix.android.local

import android.util.Log
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.SessionManager
import com.alrerix.android.vault.VaultIds
import java.io.IOException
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
        val TASK_TYPES = setOf("task", "taskProject")
        val CAUSES = setOf("validation", "quota", "permission_denied", "entity_trashed", "entity_purged", "unknown")

        fun errorCode(e: Exception): String {
            // Checks run in order and the first match wins. Session and sign-in failures come
            // before IOException, so they always give "auth_required".
            if (e is SessionManager.SessionExpiredException || e is ConvexClient.NotSignedInException) return "auth_required"
            if (e is IOException) return "offline"
            if (e is SyncRejected) {
                // For example, SyncRejected("FOLDER_CYCLE") gives "validation", and a code not
                // listed gives "unknown".
                return when (e.code) {
                    "VALIDATION_FAILED" -> "validation"
                    "PERMISSION_DENIED" -> "permission_denied"
                    "QUOTA_EXCEEDED" -> "quota"
                    "ENTITY_TRASHED" -> "entity_trashed"
                    "ENTITY_PURGED", "ENTITY_NOT_FOUND" -> "entity_purged"
                    "INVALID_PARENT" -> "validation"
                    "FOLDER_CYCLE" -> "validation"
                    "FOLDER_DEPTH_LIMIT" -> "validation"
                    "TOO_MANY_TAGS" -> "validation"
                    "INVALID_BODY_REFERENCE" -> "validation"
                    "CONTENT_HASH_REQUIRED" -> "validation"
                    "BASE_REVISION_REQUIRED" -> "validation"
                    "INVALID_REVISION" -> "validation"
                    "LIFECYCLE_REVISION_REQUIRED" -> "validation"
                    "NOT_IN_TRASH" -> "validation"
                    "INVALID_SAVE_SESSION" -> "validation"
                    "FLOW_OWNS_ENTITY" -> "permission_denied"
                    else -> "unknown"
                }
            }
            if (e is ConvexClient.ConvexException) {
                // A retryable flag wins over the status. A 404 that is not retryable falls through
                // to the message patterns.
                if (e.retryable) return "retry_wait"
                if (e.code == 403) return "permission_denied"
                if (e.code == 429 || e.code >= 500) return "retry_wait"
                return publicCause(e.message)
            }
            // These four internal messages are returned verbatim instead of being matched against
            // patterns.
            if (e.message in setOf("body_corrupt", "body_incomplete", "remote_unavailable", "conflict_changed")) return e.message!!
            return publicCause(e.message)
        }

        // Cause words, Spanish variants included -> safe code.
        private fun publicCause(message: String?): String {
            // A null message is treated as text that matches no pattern.
            val text = message ?: ""
            // Patterns are tried top to bottom. So "invalid plan limit" gives "quota", because the
            // quota pattern comes before the validation pattern.
            return when {
                text in setOf("receipt_mismatch", "archive_unconfirmed", "sealed_envelope_changed") -> "unknown"
                text.contains("forbidden|not authorized|permission denied|sin permiso".toRegex(RegexOption.IGNORE_CASE)) -> "permission_denied"
                text.contains("quota|insufficient|credits?\\b|plan limit|storage size|limit reached|cuota".toRegex(RegexOption.IGNORE_CASE)) -> "quota"
                text.contains("trash|papelera|archived".toRegex(RegexOption.IGNORE_CASE)) -> "entity_trashed"
                text.contains("not found|purged".toRegex(RegexOption.IGNORE_CASE)) -> "entity_purged"
                text.contains("validat|invalid|ambiguous|required|too long|at most|exceeds|differs|folder_unavailable|dependency_unavailable|versión más reciente".toRegex(RegexOption.IGNORE_CASE)) -> "validation"
                else -> "unknown"
            }
        }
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
                            origin = version.optString("origin", "manual"),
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
                                store.projectEditorRelations(relations)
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


    /**
     * Pulls notes, folders and settings from the server into the local store, either as a full catalog
     * pass or by replaying the change feed from a saved cursor. A new feed position is first saved
     * under "sync:feedPendingAck" and becomes "sync:feedCursor" only in confirmFeed.
     */
    /**
     * Runs a full pull: folders, active and archived note pages, display pages, then preferences.
     * It returns the local ids of server-backed notes whose bodies matter locally:
     * offline-protected, having a base, or holding a body before the pull.
     */
    private fun refreshCatalog(): List<String> {
        val activeFolders = remote.folders()
        for (index in 0 until activeFolders.length()) {
            store.acceptFolder(activeFolders.getJSONObject(index))
        }
        checkActive()
        val archivedFolders = remote.archivedFolders()
        for (index in 0 until archivedFolders.length()) {
            store.acceptFolder(archivedFolders.getJSONObject(index))
        }

        // Taken before any page is applied, so notes made offline-protected earlier still count
        // even if the pages below change them.
        val protectedIds = offlineNotes()
        // Notes that held a local body before the pages below are applied
        val withBodies = dao.notes()
            .filter { note -> note.id in protectedIds || note.bodyRef != null }
            .map { it.id }
            .toSet()

        // The active pass runs first, using "documents:listMetaPage" with 100 items and
        // stableOrder. The archived pass then uses "documents:listPage" with 8 items and archived
        // set.
        listOf(false, true).forEach { archived ->
            val seen = mutableSetOf<String?>()
            var cursor: String? = null
            do {
                val chunk = query(if (archived) "documents:listPage" else "documents:listMetaPage", JSONObject()
                    .put("bodyProtocol", 1)
                    .put("paginationOpts", JSONObject()
                        .put("numItems", if (archived) 8 else 100)
                        .put("cursor", cursor ?: JSONObject.NULL))
                    .put(if (archived) "archived" else "stableOrder", true))
                val page = chunk.getJSONArray("page")
                // Each page's rows and its continue cursor are written in the same durable block,
                // so the stored "cursor:false" or "cursor:true" always matches the rows applied.
                store.db.durable {
                    for (index in 0 until page.length()) {
                        store.acceptRemote(page.getJSONObject(index))
                    }
                    dao.putSyncState(SyncState(
                        store.scope,
                        "cursor:$archived",
                        chunk.getString("continueCursor")))
                }
                if (chunk.getBoolean("isDone")) break
                cursor = chunk.getString("continueCursor")
                // A continue cursor seen twice stops the loop with "repeated_page" instead of
                // fetching forever. For example, pages returning cursors A, B, A fail on the
                // second A.
                check(seen.add(cursor)) { "repeated_page" }
            } while (true)
        }

        val seen = mutableSetOf<String?>()
        var cursor: String? = null
        do {
            checkActive()
            // A null result ends the display pass without error. Rows already accepted from
            // earlier pages stay.
            val chunk = remote.displayPage(
                JSONObject().put("paginationOpts", JSONObject()
                    .put("numItems", 100)
                    .put("cursor", cursor ?: JSONObject.NULL))) ?: break
            val page = chunk.getJSONArray("page")
            for (index in 0 until page.length()) {
                store.acceptRemote(page.getJSONObject(index))
            }
            if (chunk.getBoolean("isDone")) break
            cursor = chunk.getString("continueCursor")
            check(seen.add(cursor)) { "repeated_page" }
        } while (true)

        checkActive()
        remote.preferences()?.let { store.acceptPreferences(it) }

        // dao.base is queried for each note that has a remote id and is not already matched by
        // protectedIds.
        return dao.notes().filter { note ->
            note.remoteId != null && (
                note.id in protectedIds ||
                    dao.base(note.id) != null ||
                    note.id in withBodies)
        }.map { it.id }
    }

    /**
     * With no saved feed cursor, or a blank one, this falls through to bootstrap. Otherwise it
     * replays "sync:changesSince" pages until hasMore is false and returns the ids flagged by
     * applyChanges.
     */
    private fun readChanges(lock: Lock): List<String> = dao.syncState("sync:feedCursor")
        ?.value
        ?.takeIf(String::isNotBlank)
        ?.let {
            val ids = mutableSetOf<String>()
            // Changes are buffered per "shard:sequence" group. This map outlives each page, so a
            // transaction split across pages is applied only once its end arrives.
            val pending = mutableMapOf<String, MutableList<JSONObject>>()
            var cursor = it
            do {
                checkActive()
                val page = query("sync:changesSince", JSONObject()
                    .put("cursor", cursor)
                    .put("limit", 100))
                // The blank cursor is recorded before bootstrapping, so a failed bootstrap still
                // leaves the next call on the bootstrap path. Ids already applied are kept in the
                // result.
                if (page.optString("status") == "RESET_REQUIRED") {
                    store.recordState("sync:feedCursor", "")
                    return@let ids.toList() + bootstrap(lock)
                }
                check(!page.optBoolean("absenceMeansDeletion")) { "absence_is_not_deletion" }
                val changes = page.getJSONArray("changes")
                var acknowledged: String? = null
                for (index in 0 until changes.length()) {
                    val change = changes.getJSONObject(index)
                    val group = "${change.getInt("shard")}:${change.getLong("sequence")}"
                    val buffered = pending.getOrPut(group) { mutableListOf() }
                    buffered += change
                    if (change.getBoolean("transactionEnd")) {
                        val completed = requireNotNull(pending.remove(group))
                        // The group must hold exactly the announced number of changes. For
                        // example, three buffered changes for "2:41" pass only if the end marker
                        // says transactionSize 3.
                        check(completed.size == change.getInt("transactionSize")) {
                            "feed_group_incomplete"
                        }
                        lock.withLock { ids += applyChanges(completed) }
                    }
                    cursor = change.getString("cursor")
                    // The acknowledged position moves only while no group is half-received. If a
                    // group is still open at the end of a page, the ack stays at the last complete
                    // boundary.
                    if (pending.isEmpty()) acknowledged = cursor
                }
                // An empty page can still move the cursor forward through nextCursor.
                if (changes.length() == 0) {
                    page.stringOrNull("nextCursor")?.let {
                        cursor = it
                        if (pending.isEmpty()) acknowledged = it
                    }
                }
                // Only the pending ack is written here. The feed cursor itself changes in
                // confirmFeed.
                acknowledged?.let { store.recordState("sync:feedPendingAck", it) }
            } while (page.getBoolean("hasMore"))
            ids.toList()
        }
        ?: bootstrap(lock)

    /**
     * The head cursor is read before the catalog refresh. Changes made during the refresh are then
     * replayed later from that head and not lost.
     */
    private fun bootstrap(lock: Lock): List<String> {
        checkActive()
        val head = query("sync:changesSince", JSONObject()
            .put("cursor", JSONObject.NULL)
            .put("limit", 1))
            .getString("headCursor")
        val catalog = lock.withLock { refreshCatalog() }
        // The head is saved only after the catalog refresh returns. If the refresh throws, no
        // pending ack is left behind.
        store.recordState("sync:feedPendingAck", head)
        return catalog
    }

    /**
     * Moves the pending ack into "sync:feedCursor" and deletes it in one durable block. It then
     * acknowledges the server unless remote is false.
     */
    private fun confirmFeed(remote: Boolean = true) {
        val pending = dao.syncState("sync:feedPendingAck")?.value
            ?.takeIf(String::isNotBlank) ?: return
        store.db.durable {
            dao.putSyncState(SyncState(store.scope, "sync:feedCursor", pending))
            dao.deleteSyncState("sync:feedPendingAck")
        }
        if (!remote) return
        try {
            val acknowledgement = mutation("sync:ack", JSONObject()
                .put("deviceId", store.deviceId)
                .put("cursor", pending))
            // A reset answer blanks the cursor, so the next readChanges bootstraps.
            if (acknowledgement.optString("status") == "RESET_REQUIRED") {
                store.recordState("sync:feedCursor", "")
            }
        } catch (error: Exception) {
            // Only "auth_required" escapes. Other failures are logged, and the local cursor stays
            // advanced.
            if (errorCode(error) == "auth_required") throw error
            Log.e("NotesSync", "Change feed ACK deferred", error)
        }
    }

    /**
     * The result is -1 when there is no shadow or its metadata lacks a revision, so any revision
     * of 0 or more counts as newer.
     */
    private fun knownRevision(type: String, localId: String): Long = dao.shadow(type, localId)
        ?.metadata
        ?.let { JSONObject(it).optLong("revision", -1) } ?: -1L

    // Applies the last change of each entity when it is newer than the known
    // revision; returns the notes whose locally held body differs from the server.
    private fun applyChanges(transaction: List<JSONObject>): List<String> {
        val conflicted = mutableListOf<String>()
        // Only the last change per entity is kept, in transaction order. For example, two changes
        // to documents:X leave just the second.
        val latest = transaction.groupBy {
            "${it.getString("entityType")}:${it.getString("entityId")}"
        }.values.map { it.last() }
        // Folder lists are fetched at most once per call, and only if a non-purged folder change
        // reaches them.
        val folders by lazy {
            val activeFolders = remote.folders()
            checkActive()
            val archivedFolders = remote.archivedFolders()
            (0 until activeFolders.length()).map { activeFolders.getJSONObject(it) } +
                (0 until archivedFolders.length()).map { archivedFolders.getJSONObject(it) }
        }
        latest.forEach { change ->
            checkActive()
            val remoteId = change.getString("entityId")
            val entityType = change.getString("entityType")
            when (entityType) {
                "documents" -> {
                    val operation = change.stringOrNull("operationId")
                    val localId = store.localIdFor("note", remoteId, operation)
                    if (change.getLong("revision") > knownRevision("note", localId)) {
                        foreignApplied++
                        val document = if (change.getString("lifecycle") == "purged") {
                            JSONObject()
                        } else {
                            get(remoteId)
                        }
                        if (!document.has("_id")) {
                            store.acceptPurged("note", localId, change)
                        } else {
                            val local = dao.note(localId)
                            // A body counts as changed only for a local note that holds a body or
                            // is offline-protected, and whose content hash differs from the
                            // server's.
                            val changedBody = local != null &&
                                (local.bodyRef != null || local.id in offlineNotes()) && document
                                    .stringOrNull("contentHash") != local.contentHash
                            when {
                                // When the server document has no contentBodyId, the body is
                                // hydrated and stored directly. Otherwise only the metadata is
                                // accepted and the note is returned as conflicted.
                                changedBody && document.stringOrNull("contentBodyId") == null -> {
                                    store.acceptRemote(
                                        document,
                                        hydrate(document),
                                        operationId = operation
                                    )
                                }
                                else -> {
                                    store.acceptRemote(document, operationId = operation)
                                    if (changedBody) conflicted += localId
                                }
                            }
                        }
                    }
                }
                "folders" -> {
                    val localId = store.localIdFor(
                        "folder",
                        remoteId,
                        change.stringOrNull("operationId")
                    )
                    if (change.getLong("revision") > knownRevision("folder", localId)) {
                        foreignApplied++
                        if (change.getString("lifecycle") == "purged") {
                            store.acceptPurged("folder", localId, change)
                        } else {
                            // A folder missing from both server lists is treated as purged.
                            folders.firstOrNull { it.optString("_id") == remoteId }
                                ?.let(store::acceptFolder)
                                ?: store.acceptPurged("folder", localId, change)
                        }
                    }
                }
            }
        }
        return conflicted
    }

    /**
     * Projects server tags and links into the store unless pending outbox entries say editor tags
     * still await the server. Any failure is stored under "editor:tagsError".
     */
    private fun refreshEditorTaxonomy() {
        try {
            checkActive()
            val projection = remote.editorTaxonomy() ?: return
            checkActive()
            store.db.durable {
                if (!editorTagsAwaitServer(dao.pending())) {
                    store.projectEditorTags(
                        projection.getJSONArray("tags"),
                        projection.getJSONArray("links")
                    )
                }
            }
        } catch (error: Exception) {
            Log.e("NotesSync", "Tag projection remains local", error)
            store.recordState("editor:tagsError", errorCode(error))
        }
    }

    /**
     * An expired session is rethrown. Any other failure keeps the previously stored profile.
     */
    private fun refreshProfile() {
        try {
            checkActive()
            val loadedProfile = remote.profile() ?: return
            store.recordState("profile", loadedProfile.toString())
        } catch (error: SessionManager.SessionExpiredException) {
            throw error
        } catch (error: Exception) {
            Log.e("NotesSync", "Profile remains as last read", error)
        }
    }

    private fun refreshEditorPreferences() {
        try {
            checkActive()
            val preferences = remote.editorPreferences() ?: return
            val presets = preferences.getJSONArray("formatPresets")
            store.db.durable {
                // A null avatar is stored as an empty string.
                val avatar = if (preferences.isNull("avatar")) "" else preferences.optString("avatar")
                dao.putSyncState(SyncState(store.scope, "avatar", avatar))
                // The server's presets are always kept under the ":remote" key, even when the
                // local value below is left untouched.
                dao.putSyncState(SyncState(store.scope, "editor:formatPresets:remote", presets.toString()))
                // Preset edits still waiting in the outbox keep the local value
                if (dao.pending().none { it.entityType == "editor_preferences" }) {
                    dao.putSyncState(SyncState(store.scope, "editor:formatPresets", presets.toString()))
                }
                // A successful refresh clears any earlier styles error.
                dao.putSyncState(SyncState(store.scope, "editor:stylesError", ""))
            }
        } catch (error: Exception) {
            Log.e("NotesSync", "Editor styles remain local", error)
            store.recordState("editor:stylesError", errorCode(error))
        }
    }

    /*
     * Turns queued outbox operations into JSON envelopes for the server and saves each sealed copy, so
     * a resend reuses the exact stored text. prepare is the entry point. An operation that already has
     * an envelope is only checked against its hash. Note and folder commands that protocolCommand
     * accepts go to sealProtocol. Editor-only entities are wrapped with their ids remapped. Everything
     * else gets the older envelope, with local ids replaced by remote ones. Both envelope builders
     * read acknowledged dependencies to choose the expected content hash. Bodies over 180000 bytes are
     * either staged in parts through stage or described by hash and size.
     */

    // Uploads a large body in parts and returns the server-side body id.
    private fun stage(text: String): String {
        val parts = BodyCodec.split(text)
        val hash = BodyCodec.hash(text)
        val begin = JSONObject()
            .put("encoding", "text")
            .put("bytes", BodyCodec.bytes(text).size)
            .put("partCount", parts.size)
            .put("sha256", hash)
            .put("projection", BodyCodec.projection(text))
        val begun = mutation("documentBodies:begin", begin)
        val id = begun.getString("bodyId")
        if (!begun.getBoolean("ready")) {
            // Parts go up in split order, with a zero-based index, so the server can reassemble
            // them.
            parts.forEachIndexed { index, part ->
                val payload = JSONObject().put("bodyId", id).put("index", index).put("text", part)
                mutation("documentBodies:putPart", payload)
            }
            var ready = false
            // finish is called again and again until it returns ready, with nothing between
            // attempts.
            while (!ready) {
                ready = mutation("documentBodies:finish", JSONObject().put("bodyId", id)).getBoolean("ready")
            }
        }
        // The listing is registered with the same hash whether the parts were uploaded now or the
        // body was already ready.
        val listing = JSONObject().put("bodyId", id).put("sha256", hash).put("listing", BodyCodec.listing(text))
        mutation("documents:setBodyListing", listing)
        return id
    }

    private fun prepare(operation: OutboxOperation): OutboxOperation {
        if (operation.envelope != null) {
            // A sealed envelope is resent unchanged. If its text no longer matches the stored
            // hash, this throws IllegalStateException instead of sending different bytes under the
            // same operation.
            check(BodyCodec.hash(operation.envelope) == operation.envelopeHash) { "sealed_envelope_changed" }
            return operation
        }
        protocolCommand(operation)?.let { return sealProtocol(operation, it) }
        val payload = JSONObject(operation.payload)
        val localOnly = operation.entityType in setOf("editor_preferences", "editor_tag", "editor_relation")
        val localOnlyPayload = if (localOnly) {
            if (operation.entityType == "editor_relation") {
                // An endpoint whose type field is missing or "note" is a local note id and is
                // swapped for that note's remote id. requireNotNull throws while the note has no
                // remote id.
                for ((local, type) in listOf("fromId" to "fromType", "toId" to "toType")) {
                    if (payload.optString(type, "note") == "note") {
                        val localId = payload.getString(local)
                        payload.put(local, requireNotNull(dao.note(localId)?.remoteId))
                    }
                }
            }
            // createTag keeps the local tag id. Other tag commands map it, falling back to the
            // local id when no mapping exists.
            if (operation.entityType == "editor_tag" && operation.command != "createTag") {
                val id = dao.mapping("tag", operation.entityId)?.remoteId ?: operation.entityId
                // The command decides which field holds the tag id. For example, mergeTags writes
                // it to sourceId, and the targetId mapping below fills in the other side.
                val key = when (operation.command) {
                    "attachTag", "detachTag" -> "tagId"
                    "mergeTags" -> "sourceId"
                    else -> "id"
                }
                payload.put(key, id)
                stringOrNull(payload, "targetId")?.let { target ->
                    payload.put("targetId", dao.mapping("tag", target)?.remoteId ?: target)
                }
                stringOrNull(payload, "entityId")?.let { note ->
                    payload.put("entityId", requireNotNull(dao.note(note)?.remoteId))
                }
            }
            // Local-only envelopes hold just operationId and args, with no scope, device or
            // content hash.
            val envelope = JSONObject().put("operationId", operation.operationId).put("args", payload).toString()
            // The sealed copy is written inside durable before it is returned, so a later prepare
            // takes the early return above.
            operation.copy(envelope = envelope, envelopeHash = BodyCodec.hash(envelope))
                .also { updated -> store.db.durable { dao.putOperation(updated) } }
        } else null
        if (localOnlyPayload != null) return localOnlyPayload
        // These keys are removed only from the working copy. The body check further down re-parses
        // operation.payload to read contentChanged.
        payload.remove("contentChanged")
        payload.remove("legacyCaptureKey")
        payload.remove("_folders")
        // Starts from the operation's baseHash. An acknowledged dependency that sent a body for
        // the same note replaces it with the hash from that dependency's receipt, and later
        // entries in dependsOn win.
        var expectedHash = operation.baseHash
        val dependencyIds = operation.dependsOn
        val dependencies = JSONArray(dependencyIds)
        for (position in 0 until dependencies.length()) {
            val dependency = requireNotNull(dao.operation(dependencies.getString(position)))
            // Any dependency that is not acknowledged aborts preparation with
            // dependency_unavailable.
            if (dependency.state != "acknowledged") error("dependency_unavailable")
            if (
                dependency.entityType == "note" &&
                dependency.entityId == operation.entityId &&
                sentBody(dependency)
            ) {
                expectedHash = requireNotNull(dao.receipt(dependency.operationId)).contentHash
            }
        }
        listOf("folderId", "parentId").forEach { name ->
            stringOrNull(payload, name)?.let { localId ->
                val folder = requireNotNull(dao.folder(localId))
                // Uses the folder row's own remoteId first, then the folder mapping. Either
                // missing makes requireNotNull throw.
                val remote = folder.remoteId ?: requireNotNull(dao.mapping("folder", localId)).remoteId
                payload.put(name, remote)
            }
        }
        // The operationId becomes the request id, so every resend of a create carries the same
        // value.
        if (operation.command == "create") {
            payload.put(
                if (operation.entityType == "note") "captureRequestId" else "creationRequestId",
                operation.operationId,
            )
        } else if (operation.command == "reorder") {
            val ordered = payload.getJSONArray("orderedIds")
            val ids = (0 until ordered.length()).map { index -> ordered.getString(index) }
            // Vault ids are dropped and the rest mapped to folder remote ids. For example, [vault,
            // a, b] becomes [remote(a), remote(b)].
            val local = ids.filterNot { VaultIds.isVault(it) }
            val remote = local.map { id -> requireNotNull(dao.folder(id)?.remoteId) }
            payload.put("orderedIds", JSONArray(remote))
        } else {
            // Every command other than create and reorder needs the entity's remote id, and throws
            // while the entity has none.
            val remoteId = requireNotNull(
                if (operation.entityType == "folder") {
                    dao.folder(operation.entityId)?.remoteId
                } else {
                    dao.note(operation.entityId)?.remoteId
                }
            )
            payload.put("id", remoteId)
        }
        if (operation.command == "pinMove") {
            val target = payload.getString("targetId")
            // targetType decides whether the target is looked up as a note or as a folder.
            val targetRemote = if (payload.getString("targetType") == "note") {
                dao.note(target)?.remoteId
            } else dao.folder(target)?.remoteId
            payload.put("targetId", requireNotNull(targetRemote) { "dependency_unavailable" })
        }
        var bodyHash: String? = null
        if (operation.entityType == "note") {
            // pin and pinMove carry no body, so they are not marked with bodyProtocol.
            if (operation.command != "pin" && operation.command != "pinMove") {
                payload.put("bodyProtocol", 1)
            }
            if (operation.command == "create" || JSONObject(operation.payload).optBoolean("contentChanged")) {
                val rawContent = store.body(requireNotNull(operation.bodyRef))
                val content = store.resolveReferences(rawContent)
                bodyHash = BodyCodec.hash(content)
                // Bodies above the inline limit are staged separately.
                if (BodyCodec.bytes(content).size > BodyCodec.INLINE_BYTES) {
                    payload.put("content", "")
                    payload.put("contentBodyId", stage(content))
                } else {
                    payload.put("content", content)
                }
                // Updates that send content must name the hash they replace. This throws if there
                // is neither a baseHash nor a matching receipt.
                if (operation.command != "create") {
                    payload.put("expectedContentHash", requireNotNull(expectedHash))
                }
            }
            if (operation.command == "update") payload.put("saveSessionId", operation.saveSessionId)
        }
        // contentHash is JSON null whenever no body was sent, for example on a note update without
        // contentChanged.
        val args = JSONObject()
            .put("protocolVersion", 1)
            .put("payloadVersion", 1)
            .put("accountUserId", operation.scope.accountUserId)
            .put("environmentId", operation.scope.environmentId)
            .put("dataEpoch", operation.scope.dataEpoch)
            .put("deviceId", operation.deviceId)
            .put("operationId", operation.operationId)
            .put("localSequence", operation.sequence)
            .put("entityType", operation.entityType)
            .put("localEntityId", operation.entityId)
            .put("command", operation.command)
            .put("contentHash", bodyHash ?: JSONObject.NULL)
            .put("args", payload)
        val envelope = args.toString()
        return operation.copy(envelope = envelope, envelopeHash = BodyCodec.hash(envelope))
            .also { updated -> store.db.durable { dao.putOperation(updated) } }
    }

    /**
     * Tells whether an operation sent a body: every create counts, and an update counts only when
     * its payload flagged contentChanged.
     */
    private fun sentBody(operation: OutboxOperation) =
        operation.command == "create" ||
            (operation.command == "update" && JSONObject(operation.payload).optBoolean("contentChanged"))

    /**
     * Returns the protocol command name, with archive becoming trash. It returns null for other
     * entity types, for payloads with legacyCaptureKey, for unmapped commands, and when announced
     * rejects the domain.
     */
    private fun protocolCommand(operation: OutboxOperation): String? {
        val domain = when (operation.entityType) {
            "note" -> "documents"
            "folder" -> "folders"
            else -> return null
        }
        if (JSONObject(operation.payload).has("legacyCaptureKey")) return null
        val command = when (operation.command) {
            "create" -> "create"
            "update" -> "update"
            "archive" -> "trash"
            "restore" -> "restore"
            else -> null
        } ?: return null
        return command.takeIf { announced("domains", domain) }
    }

    /**
     * Only sealProtocol's envelopes among those built here carry scopeToken.
     */
    private fun isProtocol(operation: OutboxOperation): Boolean =
        operation.envelope != null && JSONObject(operation.envelope).has("scopeToken")

    /**
     * Returns the resolved body text that a note create or content-changing update sends; every
     * other operation gets null.
     */
    private fun sentContent(operation: OutboxOperation): String? =
        if (
            operation.entityType == "note" &&
            (operation.command == "create" || JSONObject(operation.payload).optBoolean("contentChanged"))
        ) {
            store.resolveReferences(store.body(requireNotNull(operation.bodyRef)))
        } else {
            null
        }

    /**
     * Builds the protocol envelope, in which server capabilities supply the scopeToken and
     * dataEpoch.
     */
    private fun sealProtocol(operation: OutboxOperation, command: String): OutboxOperation {
        // Without capabilities, sealing fails with sync_unavailable and nothing is persisted.
        val capabilities = requireNotNull(capabilities()) { "sync_unavailable" }
        val isNote = operation.entityType == "note"
        val payload = JSONObject(operation.payload)
        listOf("contentChanged", "legacyCaptureKey", "_folders").forEach { payload.remove(it) }
        var expectedHash = operation.baseHash
        val dependencies = JSONArray(operation.dependsOn)
        for (position in 0 until dependencies.length()) {
            val dependency = requireNotNull(dao.operation(dependencies.getString(position)))
            if (dependency.state != "acknowledged") error("dependency_unavailable")
            // Unlike prepare, this matches dependencies of the operation's own entity type, so an
            // earlier folder create can also supply the hash.
            if (
                dependency.entityType == operation.entityType &&
                dependency.entityId == operation.entityId &&
                sentBody(dependency)
            ) {
                expectedHash = requireNotNull(dao.receipt(dependency.operationId)).contentHash
            }
        }
        listOf("folderId", "parentId").forEach { name ->
            stringOrNull(payload, name)?.let { localId ->
                val folder = requireNotNull(dao.folder(localId))
                val remote = folder.remoteId ?: requireNotNull(dao.mapping("folder", localId)).remoteId
                payload.put(name, remote)
            }
        }
        val content = sentContent(operation)
        if (content != null) {
            val bytes = BodyCodec.bytes(content).size
            // Bodies above the inline limit are described rather than sent inline.
            if (bytes > BodyCodec.INLINE_BYTES) {
                payload.put("content", "").put(
                    "body",
                    JSONObject()
                        .put("sha256", BodyCodec.hash(content))
                        .put("bytes", bytes)
                        .put("partCount", BodyCodec.split(content).size),
                )
            } else {
                payload.put("content", content)
            }
        }
        val operationArg = JSONObject()
            .put("entityType", if (isNote) "documents" else "folders")
            .put("command", command)
        // trash, restore and update address the existing remote entity, so a missing remote id
        // throws dependency_unavailable.
        if (command != "create") {
            val remoteId = if (isNote) {
                dao.note(operation.entityId)?.remoteId
            } else dao.folder(operation.entityId)?.remoteId
            operationArg.put("id", requireNotNull(remoteId) { "dependency_unavailable" })
        }
        // trash and restore send no payload.
        if (command == "create" || command == "update") operationArg.put("payload", payload)
        val args = JSONObject()
            .put("protocolVersion", 1)
            .put("payloadVersion", 1)
            .put("scopeToken", capabilities.getString("scopeToken"))
            .put("dataEpoch", capabilities.getLong("dataEpoch"))
            .put("operationId", operation.operationId)
            .put("operation", operationArg)
        if (command != "create") {
            // Uses the store's base revision when it has one, otherwise the entity's stored
            // metadata JSON. optLong turns a missing revision field into 0.
            var base = store.baseRevision(operation.entityType, operation.entityId)
            if (base == null) {
                val metadata = if (isNote) {
                    requireNotNull(dao.note(operation.entityId)).metadata
                } else requireNotNull(dao.folder(operation.entityId)).metadata
                base = JSONObject(metadata)
            }
            args.put("baseRevision", base.optLong("revision"))
            // Only trash and restore send lifecycleRevision.
            if (command != "update") args.put("lifecycleRevision", base.optLong("lifecycleRevision"))
        }
        if (isNote && command == "update" && content != null) {
            args.put("expectedContentHash", requireNotNull(expectedHash))
        }
        if (isNote && command == "update") args.put("saveSessionId", operation.saveSessionId)
        // payloadHash is computed over all the other args, so it must be the last field added
        // before the args are turned into text.
        args.put("payloadHash", SyncCanonical.payloadHash(args))
        val envelope = args.toString()
        // Persisted exactly as in prepare, so the envelopeHash check there guards resends of
        // protocol envelopes too.
        return operation.copy(envelope = envelope, envelopeHash = BodyCodec.hash(envelope))
            .also { updated -> store.db.durable { dao.putOperation(updated) } }
    }


    /*
     * Sends queued note and folder operations to the sync server and turns each server receipt into
     * local state. drain walks the pending outbox and claims each ready operation with a
     * compare-and-set. It then prepares it, uploads note versions and hands it to send; sendProtocol
     * posts the sealed envelope and passes the receipt to applyReceipt. applyReceipt either
     * acknowledges the operation, reissues it, or records a conflict through the store. On failure,
     * drain maps the error code to a stored state with a backoff time and returns the earliest retry
     * time to the caller.
     */
  /**
   * Carries the receipt's status code out of applyReceipt when an outcome cannot be settled
   * locally.
   */
  class SyncRejected(val code: String) : IllegalStateException(code)

  // ── Protocol mutations ───────────────────────────────────────────────────

  private fun sendProtocol(operation: OutboxOperation) {
    // requireNotNull makes a protocol operation without a sealed envelope fail, so drain's catch
    // handles it.
    val envelope = requireNotNull(operation.envelope)
    val sealed = JSONObject(envelope)
    val content = sentContent(operation)
    val payload = sealed.getJSONObject("operation").optJSONObject("payload")
    if (content != null) {
      // A body reference carries its own sha256; otherwise the inline content is hashed, with
      // missing content hashed as an empty string.
      val expected =
        payload?.optJSONObject("body")?.getString("sha256")
          ?: BodyCodec.hash(payload?.getString("content") ?: "")
      // The local text must still hash to what was sealed, so the server never receives an
      // envelope that no longer matches the stored content.
      if (BodyCodec.hash(content) != expected) error("sealed_envelope_changed")
    }
    // On a retry the earlier apply may have landed with its reply lost. Asking for the operation's
    // status first means an existing receipt is reused instead of applying the operation twice.
    if (operation.attempt > 1) {
      val status = query(
        "sync:operationStatus",
        JSONObject()
          .put("dataEpoch", sealed.getLong("dataEpoch"))
          .put("operationId", operation.operationId),
      )
      if (status.has("status")) {
        applyReceipt(operation, status, content)
        return
      }
    }
    // The body is staged only when the payload refers to it by reference rather than carrying it
    // inline.
    if (content != null && payload?.has("body") == true) stage(content)
    val receipt = mutation("sync:apply", sealed)
    applyReceipt(operation, receipt, content)
  }

  private fun applyReceipt(operation: OutboxOperation, receipt: JSONObject, content: String?) {
    // A receipt for another operation is refused before any local state changes.
    if (receipt.optString("operationId") != operation.operationId) error("receipt_mismatch")
    val isNote = operation.entityType == "note"
    // A receipt without an entityId falls back to the remote id already linked to the local note
    // or folder.
    val remoteId =
      receipt.stringOrNull("entityId")
        ?: if (isNote) dao.note(operation.entityId)?.remoteId else dao.folder(operation.entityId)?.remoteId
    val structuralChange = operation.command == "archive" || operation.command == "restore"
    when (receipt.getString("status")) {
      "applied", "already_applied" -> {
        OwnSyncWrites.record(receipt.stringOrNull("cursor"))
        val resolvedId = requireNotNull(remoteId) { "receipt_mismatch" }
        if (isNote) {
          val remote = get(resolvedId).takeIf { it.has("_id") }
            ?: throw IllegalStateException("remote_unavailable")
          // Archive and restore, or an archived remote, store no content. The sent text is kept
          // only when the remote contentHash equals the receipt's; otherwise the remote body is
          // hydrated.
          val authoritativeContent =
            if (structuralChange || isArchived(remote)) null
            else if (content != null && remote.stringOrNull("contentHash") == receipt.stringOrNull("contentHash")) {
              content
            } else {
              hydrate(remote)
            }
          acknowledge(operation, remote, authoritativeContent, receipt)
        } else {
          acknowledge(
            operation,
            requireNotNull(folderRemote(resolvedId)) { "receipt_mismatch" },
            null,
            receipt,
          )
        }
      }
      "scope_changed" -> {
        // Reissuing makes sense only if the server's current scope token differs from the one
        // sealed into the envelope; an unchanged or missing token rejects the operation.
        val sent = JSONObject(requireNotNull(operation.envelope)).getString("scopeToken")
        capabilitiesRead = false
        val current = capabilities()?.optString("scopeToken")
        if (current != null && current != sent) store.reissue(operation)
        else throw SyncRejected("SCOPE_CHANGED")
      }
      "entity_trashed" -> {
        if (!isNote) throw SyncRejected("ENTITY_TRASHED")
        val resolvedId = requireNotNull(remoteId)
        val remote = get(resolvedId)
        // The trashed remote is kept as an archived conflict so the local edit is not lost.
        store.markConflict(operation, remote, hydrate(remote), "archived")
      }
      "entity_purged" -> {
        if (!isNote) throw SyncRejected("ENTITY_PURGED")
        // The entity is gone remotely, so only the local title is kept for the missing-entity
        // conflict.
        store.markConflict(
          operation,
          JSONObject().put("title", dao.note(operation.entityId)?.title),
          null,
          "missing",
        )
      }
      "conflict" -> {
        // The payload holds no key other than title. For example, {"title":"A"} or {} qualifies,
        // while {"title":"A","pinned":true} does not.
        val bodyWriteConflict =
          isNote &&
            content == null &&
            JSONObject(operation.payload).keys().asSequence().none { it != "title" }
        // Structural changes, folder operations and title-only conflicts are rebuilt against the
        // remote base instead of being shown to the user.
        if (structuralChange || !isNote || bodyWriteConflict) {
          reissue(operation, remoteId)
          if (structuralChange && isNote) store.recordState("notice", "archived_newer")
        } else {
          val resolvedId = requireNotNull(remoteId)
          val remote = get(resolvedId)
          if (!remote.has("_id")) {
            store.markConflict(
              operation,
              JSONObject().put("title", dao.note(operation.entityId)?.title),
              null,
              "missing",
            )
          } else {
            store.markConflict(
              operation,
              remote,
              hydrate(remote),
              if (isArchived(remote)) "archived" else "content",
            )
          }
        }
      }
      else -> throw SyncRejected(receipt.optString("code", "REJECTED"))
    }
  }

  /**
   * Records the remote base and reissues the operation in one durable transaction, so the new
   * operation is always built on the base it was written with.
   */
  private fun reissue(operation: OutboxOperation, remoteId: String?) {
    val remote = remoteId?.let { id -> if (operation.entityType == "note") get(id).takeIf { it.has("_id") } else folderRemote(id) }
    store.db.durable {
      remote?.let { store.recordBase(operation.entityType, operation.entityId, it) }
      store.reissue(operation)
    }
  }

  /**
   * Returns the earliest retryAt among retry_wait operations, or null when sign-in is required and
   * draining stopped.
   */
  fun drain(): Long? {
    checkActive()
    capabilitiesRead = false
    store.supersedeRejected()
    store.settleObvious()
    store.repairVaultReorders()
    // Operations that were waiting for sign-in are queued again.
    dao.pending()
      .filterNot { it.entityType in TASK_TYPES || it.entityType == "property" || VaultIds.isVault(it.entityId) }
      .filter { it.state == "auth_required" }
      .forEach { operation ->
        store.db.durable { dao.putOperation(operation.copy(state = "pending")) }
      }
    // Passes repeat while any operation made progress, so operations unblocked by an
    // acknowledgment earlier in a pass are picked up.
    var progressed = true
    while (progressed) {
      progressed = false
      for (operation in dao.pending().filterNot { it.entityType in TASK_TYPES || it.entityType == "property" || VaultIds.isVault(it.entityId) }) {
        checkActive()
        if (operation.state == "needs_resolution" || operation.state == "auth_required" || operation.state in LocalNotesStore.STOPPED) continue
        if (operation.retryAt > now()) continue
        val dependencies = JSONArray(operation.dependsOn)
        // A dependency missing from the DAO does not count as acknowledged, so its dependent stays
        // blocked.
        val dependenciesClear = (0 until dependencies.length()).all {
          dao.operation(dependencies.getString(it))?.state == "acknowledged"
        }
        if (!dependenciesClear) {
          if (operation.state != "blocked_dependency") {
            store.db.durable {
              dao.putOperation(operation.copy(state = "blocked_dependency"))
            }
          }
          continue
        }
        var current = operation
        try {
          current = current.copy(attempt = current.attempt + 1)
          // Claim the operation only if the stored copy is still the one that was read.
          val claimed = store.db.durable {
            // If another writer changed the row since it was read, nothing is sent. progressed
            // still becomes true, so the next pass reads the row again.
            if (dao.operation(operation.operationId) != operation) false else { dao.putOperation(current); true }
          }
          if (claimed) {
            current = prepare(current).copy(state = "sending", retryAt = 0)
            store.db.durable { dao.putOperation(current) }
            // Versions are uploaded before the note operation itself is sent.
            if (current.entityType == "note") uploadVersions(current.entityId)
            send(current)
          }
          progressed = true
        } catch (error: Exception) {
          Log.e("NotesSync", "Preserved operation ${current.operationId} failed", error)
          val code = errorCode(error)
          // An operation already moved to needs_resolution keeps that state.
          val latest = dao.operation(current.operationId)
          if (latest?.state == "needs_resolution") {
            store.recordState("error", code)
            continue
          }
          // Losing the active session counts as auth_required whatever the error code was.
          val nextState = when {
            code == "auth_required" || !isActive() -> "auth_required"
            code == "offline" || code == "retry_wait" -> "retry_wait"
            code == "permission_denied" -> "permission_denied"
            else -> "rejected_preserved"
          }
          // Only retry_wait waits, taking the larger of the backoff and the server's
          // retryAfterMillis; every other state gets retryAt = now().
          val delayMillis =
            if (nextState == "retry_wait") maxOf(retryDelay(current.attempt), (error as? ConvexClient.ConvexException)?.retryAfterMillis ?: 0L)
            else 0L
          store.db.durable {
            dao.putOperation(
              current.copy(
                state = nextState,
                retryAt = now() + delayMillis,
                lastError = code,
              ),
            )
            // The note mirrors the operation's failure state.
            dao.note(current.entityId)?.let { dao.putNote(it.copy(status = nextState)) }
          }
          store.recordState("error", code)
          // Every remaining operation would need sign-in as well, so draining stops here.
          if (nextState == "auth_required") return null
        }
      }
    }
    // Upload versions still pending for any note that has local ones.
    dao.notesWithLocalVersions().forEach(::uploadVersions)
    return dao.pending()
      .filter { it.entityType !in TASK_TYPES && it.entityType != "property" && !VaultIds.isVault(it.entityId) && it.state == "retry_wait" }
      .minOfOrNull { it.retryAt }
  }

  /**
   * Uploads only unsent versions with a body whose metadata hash equals the acknowledged shadow
   * hash, in the reverse of dao.versions order. Only auth_required propagates; any other failure
   * is logged and tried again on a later drain.
   */
  private fun uploadVersions(noteId: String) {
    try {
      val note = dao.note(noteId) ?: return
      val remoteId = note.remoteId ?: return
      val acknowledged = dao.shadow("note", noteId)?.contentHash ?: return
      dao.versions(noteId)
        .filter {
          it.remoteId == null &&
            it.bodyRef != null &&
            JSONObject(it.metadata).optString("hash") == acknowledged
        }
        .reversed()
        .forEach { candidate ->
          val created =
            mutation(
              "documents:createVersion",
              JSONObject()
                .put("documentId", remoteId)
                .put("origin", candidate.origin)
                .put("bodyProtocol", 1),
            )
          store.db.durable {
            dao.putRemoteVersion(candidate.copy(remoteId = created.getString("_id")))
          }
        }
    } catch (error: Exception) {
      if (errorCode(error) == "auth_required") throw error
      Log.e("NotesSync", "Version upload deferred", error)
    }
  }

  /**
   * Doubles from 1,000 ms with the shift capped at 14, then adds jitter. For example, attempt 3
   * gives 8,000 ms, and attempt 14 or more gives 16,384,000 ms, which is under the 21,600,000 ms
   * ceiling.
   */
  private fun retryDelay(attempt: Int): Long =
    minOf(21_600_000L, 1_000L shl attempt.coerceIn(0, 14)) + jitter()


    /*
     * Pushes queued outbox operations for one scope to the remote notes service and records each
     * outcome in the local store. The send method picks a path by entity type and command. Editor
     * relations, tags, preferences, purges, library or folder changes, and note creates or edits each
     * have their own path. Most paths perform a mutation, read the remote state back, check that it
     * matches the request, and then store a receipt and mark the operation acknowledged. For relations
     * and preferences, the receipt, operation status and derived state are written inside one durable
     * block so they change together.
     */

    // Routes an outbox operation to its remote call and reconciles the receipt with the local store.
    private fun send(operation: OutboxOperation) {
        // An operation from another scope must never reach this store's remote; check throws
        // IllegalStateException otherwise.
        check(operation.scope == store.scope)
        if (isProtocol(operation)) return sendProtocol(operation)
        val envelope = requireNotNull(operation.envelope)
        // The envelope's "args" object is both the payload of the remote call and the reference
        // used to verify what the remote returns.
        val args = JSONObject(envelope).getJSONObject("args")
        if (operation.entityType == "editor_relation") {
            mutation("entityLinks:${operation.command}", args)
            val receipt = requireNotNull(remote.editorRelations()); checkActive()
            // A link matches in either direction, so an existing link B→A satisfies a request
            // about A→B.
            val link = (0 until receipt.length()).map { receipt.getJSONObject(it) }
                .firstOrNull {
                    it.getString("fromType") == args.getString("fromType") &&
                        it.getString("fromId") == args.getString("fromId") &&
                        it.getString("toType") == args.getString("toType") &&
                        it.getString("toId") == args.getString("toId") ||
                        it.getString("fromType") == args.getString("toType") &&
                        it.getString("fromId") == args.getString("toId") &&
                        it.getString("toType") == args.getString("fromType") &&
                        it.getString("toId") == args.getString("fromId")
                }
            // After linkEntities a matching link must exist; after any other relation command none
            // may. For example, an unlink that still finds the link fails with
            // relation_receipt_mismatch.
            check((link != null) == (operation.command == "linkEntities")) { "relation_receipt_mismatch" }
            store.db.durable {
                dao.putReceipt(OperationReceipt(store.scope, operation.operationId, "applied", link?.getString("linkId") ?: operation.entityId, null, operation.sequence, now()))
                dao.putOperation(operation.copy(state = "acknowledged"))
                // Relations are reprojected from the remote list only once no relation operation
                // is pending, so an older remote snapshot never overwrites a change still queued
                // locally.
                if (dao.pending().none { it.entityType == "editor_relation" }) store.projectEditorRelations(receipt)
            }
            return
        }
        if (operation.entityType == "editor_tag") return sendEditorTag(operation, args)
        if (operation.entityType == "editor_preferences") {
            val receipt = requireNotNull(remote.editorPreferences())
            val current = receipt.getJSONArray("formatPresets")
            val desired = args.getJSONArray("formatPresets")
            // If the remote presets already equal the desired ones, no mutation is sent, so
            // replaying an already applied operation is harmless.
            if (!jsonSame(current, desired)) {
                // The expected base is the operation's own baseHash when it has no dependencies;
                // otherwise it is the contentHash stored in the receipt of its last dependency. A
                // mismatch means someone else changed the presets remotely.
                val dependency = JSONArray(operation.dependsOn)
                val base = if (dependency.length() == 0) operation.baseHash
                else dao.receipt(dependency.getString(dependency.length() - 1))?.contentHash
                check(BodyCodec.hash(current.toString()) == base) { "editor_styles_conflict" }
                mutation("userPreferences:setFormatPresets", args)
            }
            // The presets are read again so the receipt hash reflects what the remote actually
            // holds.
            val receiptAfter = requireNotNull(remote.editorPreferences())
            val resulting = receiptAfter.getJSONArray("formatPresets")
            check(jsonSame(resulting, desired)) { "receipt_mismatch" }
            checkActive()
            store.db.durable {
                dao.putReceipt(OperationReceipt(store.scope, operation.operationId, "applied", "editor:formatPresets", BodyCodec.hash(resulting.toString()), operation.sequence, now()))
                dao.putOperation(operation.copy(state = "acknowledged"))
                // The confirmed remote presets are cached in sync state under the
                // editor:formatPresets:remote key.
                dao.putSyncState(SyncState(store.scope, "editor:formatPresets:remote", resulting.toString()))
            }
            return
        }
        if (operation.command == "purge") return sendPurge(operation, args)
        // Every folder command except create is handled by the library path.
        if (operation.command in setOf("pin", "pinMove", "reorder") ||
            operation.entityType == "folder" && operation.command != "create") {
            return sendLibraryOperation(operation, args)
        }
        if (operation.command == "create" && operation.entityType == "note") {
            if (reconcileLegacyCreation(operation, args)) return
        }
        if (operation.entityType == "note" && operation.command != "create") {
            val remoteId = args.getString("id")
            val freshRow = get(remoteId)
            // A row without _id means the note no longer exists remotely; the conflict keeps the
            // local title.
            if (!freshRow.has("_id")) {
                store.markConflict(operation, JSONObject().put("title", dao.note(operation.entityId)?.title), null, "missing"); return
            }
            // A remotely archived note accepts only archive or restore; any other edit becomes an
            // "archived" conflict.
            if (isArchived(freshRow) && operation.command !in setOf("archive", "restore")) {
                store.markConflict(operation, freshRow, hydrate(freshRow), "archived")
                return
            }
            if (operation.command == "restore") {
                if (isArchived(freshRow)) mutation("documents:restore", args)
                val receipt = get(args.getString("id"))
                check(receipt.has("_id") && !isArchived(receipt)) { "receipt_mismatch" }
                acknowledge(operation, receipt, hydrate(receipt))
                return
            }
            if (operation.command == "archive") {
                // A changed remote hash does not stop the archive; the note is still archived, and
                // a notice is recorded afterwards.
                val contentChanged = operation.baseHash != null && freshRow.stringOrNull("contentHash") != operation.baseHash
                if (!isArchived(freshRow)) mutation("documents:remove", args)
                val receipt = get(args.getString("id"))
                check(isArchived(receipt)) { "archive_unconfirmed" }
                acknowledge(operation, receipt, null)
                if (contentChanged) store.recordState("notice", "archived_newer")
                return
            }
            // If the remote row already reflects this edit, it is acknowledged without sending it
            // again.
            if (matches(operation, args, freshRow)) {
                acknowledge(operation, freshRow, hydrate(freshRow))
                return
            }
        }
        if (operation.entityType == "note") {
            // A note may be placed only in a folder that exists remotely and is not archived.
            args.stringOrNull("folderId")?.let {
                checkActive()
                val rows = remote.folders()
                check((0 until rows.length()).any {
                    rows.getJSONObject(it).optString("_id") == args.getString("folderId") &&
                        !isArchived(rows.getJSONObject(it))
                }) { "folder_unavailable" }
            }
        }
        // Only folder creates reach this point and map to folders:create; notes use
        // documents:<command>.
        val receipt = mutation(if (operation.entityType == "folder") "folders:create" else "documents:${operation.command}", args)
        if (operation.entityType == "note") {
            if (receipt.has("saveConflict") || isArchived(receipt)) {
                store.markConflict(operation, receipt, null, if (isArchived(receipt)) "archived" else "content")
                store.markConflict(operation, receipt, hydrate(receipt), if (isArchived(receipt)) "archived" else "content")
            } else {
                check(matches(operation, args, receipt)) { "receipt_mismatch" }
                acknowledge(operation, receipt, hydrate(receipt))
            }
        }
        else {
            // The receipt must echo the operationId as creationRequestId, so a create can only be
            // acknowledged against the folder this request created.
            check(receipt.stringOrNull("_id") != null &&
                receipt.optString("creationRequestId") == operation.operationId &&
                receipt.optString("name") == args.optString("name") &&
                receipt.stringOrNull("parentId") == args.stringOrNull("parentId") &&
                !isArchived(receipt)) { "receipt_mismatch" }
            acknowledge(operation, receipt, null)
        }
    }

    /*
     * Replays queued tag and purge operations from the local outbox against the remote notes service,
     * then records the outcome locally. Each send reads remote state first and skips any mutation
     * whose effect is already present. It then re-reads remote state to prove the effect. Only after
     * that does it write the id mapping, receipt and acknowledged operation inside one durable block.
     * checkActive is called between remote calls and before the local writes.
     */

    private fun sendEditorTag(operation: OutboxOperation, args: JSONObject) {
        checkActive()
        val before = remote.editorTaxonomy() ?: throw IllegalArgumentException("Required value was null.")
        val tagsBefore = before.getJSONArray("tags")
        // Uses the remote id recorded for this local tag if a mapping exists, otherwise the local
        // entity id unchanged.
        val mappedTagId = dao.mapping("tag", operation.entityId)?.remoteId ?: operation.entityId
        var remoteTagId = mappedTagId; when (operation.command) {
            "createTag" -> {
                // createTag is idempotent by name: trimmed names are compared case-insensitively,
                // so an existing " Work" matches a requested "work" and is reused instead of
                // mutating again.
                val existing = (0 until tagsBefore.length()).map(tagsBefore::getJSONObject).firstOrNull {
                    it.getString("name").trim().equals(args.getString("name").trim(), true)
                }
                val created = existing ?: mutation("tags:createTag", args)
                // Applies to a reused tag as well; the returned _id becomes the id checked after
                // the re-read and stored in the mapping.
                if (!created.getString("name").trim().equals(
                        args.getString("name").trim(), true)
                ) error("tag_receipt_mismatch"); remoteTagId = created.getString("_id")
            }
            "attachTag", "detachTag" -> {
                args.put("tagId", mappedTagId)
                args.put("entityType", "note")
                mutation("tags:${operation.command}", args)
            }
            "mergeTags" -> {
                args.put("sourceId", mappedTagId)
                // The merge is sent only while the source tag still exists; if it is already gone,
                // the check after the re-read decides success.
                if ((0 until tagsBefore.length()).map(tagsBefore::getJSONObject).any {
                        it.optString("_id") == mappedTagId
                    }) mutation("tags:mergeTags", args)
            }
            else -> {
                args.put("id", mappedTagId)
                val current = (0 until tagsBefore.length()).map(tagsBefore::getJSONObject)
                    .firstOrNull { it.optString("_id") == mappedTagId }
                // deleteTag counts as done when the tag is absent, renameTag when the name matches
                // exactly, and any other command when the color matches.
                val alreadyApplied = when (operation.command) {
                    "deleteTag" -> current == null
                    "renameTag" -> current?.optString("name") == args.getString("name")
                    else -> current?.optString("color") == args.getString("color")
                }
                if (!alreadyApplied) {
                    // baseHash holds a JSON snapshot with name and color; a remote tag differing
                    // from it fails with tag_changed. If the tag is absent, the mutation is still
                    // sent.
                    current?.let {
                        val base = JSONObject(operation.baseHash ?: throw IllegalArgumentException("Required value was null.")); if (
                            it.getString("name") != base.getString("name") || it.getString("color") != base.getString("color")
                        ) error("tag_changed")
                    }; mutation("tags:${operation.command}", args)
                }
            }
        }
        // Re-read the taxonomy to confirm the server applied the change
        val after = remote.editorTaxonomy() ?: throw IllegalArgumentException("Required value was null."); checkActive()
        val tagsAfter = after.getJSONArray("tags")
        val effectiveTag = (0 until tagsAfter.length()).map(tagsAfter::getJSONObject)
            .firstOrNull { it.optString("_id") == remoteTagId }
        // Each command needs its own proof against the re-read taxonomy; mergeTags needs the
        // source gone and targetId present.
        val proven = when (operation.command) {
            "createTag" -> effectiveTag?.optString("name")?.trim().equals(args.getString("name").trim(), true)
            "renameTag" -> effectiveTag?.optString("name") == args.getString("name")
            "setTagColor" -> effectiveTag?.optString("color") == args.getString("color")
            "deleteTag" -> effectiveTag == null
            "mergeTags" -> effectiveTag == null && (0 until tagsAfter.length()).any {
                tagsAfter.getJSONObject(it).optString("_id") == args.getString("targetId")
            }
            else -> {
                val links = after.getJSONArray("links")
                (0 until links.length()).map(links::getJSONObject).any {
                    // Link presence must equal whether the command is attachTag, so for detachTag
                    // a surviving link gives true == false and fails the receipt.
                    it.getString("tagId") == remoteTagId && it.getString("entityId") == args.getString("entityId") && it.getString("entityType") == "note"
                } == (operation.command == "attachTag")
            }
        }
        if (!proven) error("tag_receipt_mismatch")
        store.db.durable {
            dao.putMapping(IdMapping(store.scope, "tag", operation.entityId, remoteTagId))
            dao.putReceipt(
                OperationReceipt(
                    store.scope, operation.operationId, "applied",
                    remoteTagId, null, operation.sequence, now(),
                ),
            ); dao.putOperation(operation.copy(state = "acknowledged", lastError = null))
            // Local tags are rebuilt from the fetched taxonomy only when editorTagsAwaitServer
            // reports nothing pending that waits on the server.
            if (!editorTagsAwaitServer(dao.pending())) store.projectEditorTags(tagsAfter, after.getJSONArray("links"))
        }
    }

    private fun sendPurge(operation: OutboxOperation, args: JSONObject) {
        // Any entity type other than "note" is purged as a folder; args "id" holds the remote id.
        val folderPurge = operation.entityType != "note"; val remoteId = args.getString("id")
        val remote = purgeRemote(folderPurge, remoteId)
        // A null lookup means the item is already gone and no mutation is sent; otherwise it must
        // be archived first, and a second lookup must return null.
        if (remote != null) {
            if (!isArchived(remote)) error("not_in_trash")
            mutation(
                if (folderPurge) "folders:hardDelete" else "documents:purge",
                JSONObject().put("id", remoteId),
            )
        }; if (purgeRemote(folderPurge, remoteId) != null) error("purge_unconfirmed")
        checkActive()
        // Affected folders come from folderTree only when the folder exists locally; notes are
        // then chosen by membership in those folders.
        val folders = if (folderPurge && dao.folder(operation.entityId) != null) {
            store.folderTree(operation.entityId)
        } else emptySet()
        val notes = if (folderPurge) dao.notes().filter { it.folderId in folders }.map { it.id }.toSet()
            else setOf(operation.entityId)
        // Other pending note purges whose note still has a remote _id are kept out of
        // effectiveNotes, so those notes are not settled or forgotten here.
        val skippedPurges = dao.pending().filter {
            it.command == "purge" && it.entityType == "note" &&
                it.entityId in notes && it.operationId != operation.operationId
        }.mapNotNull { candidate ->
            val local = dao.note(candidate.entityId); local?.remoteId?.takeIf { id ->
                checkActive(); get(id).has("_id")
            }?.let { candidate.entityId }
        }.toSet()
        val effectiveNotes = notes - skippedPurges
        store.db.durable {
            dao.putReceipt(OperationReceipt(store.scope, operation.operationId,
                "applied", remoteId, null, operation.sequence, now()))
            dao.putOperation(operation.copy(state = "acknowledged", lastError = null))
            // Other pending operations on affected notes or folders are settled. A purge not in
            // "sending" becomes acknowledged with no resolution; every other operation becomes
            // rejected_preserved, resolved_locally.
            dao.pending().filter {
                it.operationId != operation.operationId &&
                    (it.entityId in effectiveNotes || it.entityId in folders)
            }.forEach { candidate -> dao.putOperation(candidate.copy(
                state = if (candidate.command == "purge" && candidate.state != "sending") "acknowledged"
                    else "rejected_preserved", lastError = if (candidate.command == "purge" &&
                        candidate.state != "sending") null else "resolved_locally",
            )) }
            store.forgetPurged(effectiveNotes, folders)
        }
    }

    /**
     * Returns the remote object, or null when it no longer exists; notes count as present only if
     * the response has an _id.
     */
    private fun purgeRemote(folderPurge: Boolean, remoteId: String) = if (folderPurge) {
        folderRemote(remoteId)
    } else get(remoteId).takeIf { it.has("_id") }

    /**
     * Searches active folders first, then archived ones, returning null when the id is in neither
     * list.
     */
    private fun folderRemote(id: String): JSONObject? {
        checkActive()
        val folders = remote.folders()
        for (i in 0 until folders.length()) {
            if (folders.getJSONObject(i).getString("_id") == id) return folders.getJSONObject(i)
        }
        checkActive()
        val archived = remote.archivedFolders()
        return (0 until archived.length()).map(archived::getJSONObject)
            .firstOrNull { it.getString("_id") == id }
    }


    /*
     * Confirms queued outbox operations against server state and records durable receipts for them.
     * Library commands (note pins, favorite moves, folder reorder, update, archive and restore) each
     * read the current remote state and send a mutation only if the wanted state is missing. They then
     * read the state again and throw "receipt_mismatch" if it still differs. Confirmed operations go
     * through libraryReceipt or acknowledge, which write the receipt and the acknowledged status in
     * one store.db.durable block. reconcileLegacyCreation pages remote documents for an earlier
     * capture, and matches compares a returned row with an operation's arguments field by field.
     */
  // Dispatches on op.command, and every branch returns after writing its receipt. Any command
  // other than pin, pinMove or reorder falls through to the folder path at the end. Skipping the
  // mutation when the state already holds lets a retried operation be acknowledged without
  // changing the server twice.
  private fun sendLibraryOperation(op: OutboxOperation, args: JSONObject) {
    if (op.command == "pin") {
      val noteId = args.getString("id")
      // Note favorites use the same prefixed key as favoriteKey: note "n1" becomes
      // "entity:note:n1", while other ids stay as they are.
      val id = if (op.entityType == "note") "entity:note:$noteId" else noteId
      val pinned = args.getBoolean("pinned")
      checkActive()
      val current = remote.preferences()
      val currentFavorites = current?.optJSONArray("favoriteFolderIds") ?: JSONArray()
      val currentFavoriteArray = List(currentFavorites.length(), currentFavorites::getString)
      val entry = currentFavoriteArray.contains(id)
      var finalFavoriteIds = currentFavoriteArray
      // The mutation is sent only when membership differs from the wanted flag. Its returned
      // favoriteIds replace the list read earlier, so the check below tests the state after the
      // mutation.
      if (entry != pinned) {
        val updatedPreferences =
          mutation(
            "userPreferences:applyFavoriteOps",
            JSONObject().put(
              "ops",
              JSONArray().put(
                JSONObject().put("type", if (pinned) "add" else "remove").put("id", id),
              ),
            ),
          )
        val updatedFavorites = updatedPreferences.getJSONArray("favoriteIds")
        finalFavoriteIds = List(updatedFavorites.length(), updatedFavorites::getString)
      }
      if (finalFavoriteIds.contains(id) != pinned) throw IllegalStateException("receipt_mismatch")
      // The receipt's "_id" is the raw note id, not the prefixed key, because libraryReceipt
      // stores "_id" as the receipt entity.
      libraryReceipt(op, JSONObject().put("_id", noteId).put("pinned", pinned))
      return
    }

    if (op.command == "pinMove") {
      val firstId = favoriteKey(op.entityType, args.getString("id"))
      val secondId = favoriteKey(args.getString("targetType"), args.getString("targetId"))
      // An edge of "after" gives 1 and any other value gives -1; isPlaced then requires the moved
      // id to sit at the target's index plus this offset.
      val direction = if (args.getString("edge") == "after") 1 else -1

      checkActive()
      val current = remote.preferences()
      val currentOrder = current?.optJSONArray("favoriteFolderIds") ?: JSONArray()
      var order = List(currentOrder.length(), currentOrder::getString)
      if (!isPlaced(firstId, secondId, direction, order)) {
        val updatedPreferences =
          mutation(
            "userPreferences:applyFavoriteOps",
            JSONObject()
              .put(
                "ops",
                JSONArray().put(
                  JSONObject()
                    .put("type", "move")
                    .put("id", firstId)
                    .put("targetId", secondId)
                    .put("edge", args.getString("edge")),
                ),
              ),
          )
        val updatedOrder = updatedPreferences.getJSONArray("favoriteIds")
        order = List(updatedOrder.length(), updatedOrder::getString)
      }
      if (!isPlaced(firstId, secondId, direction, order)) {
        throw IllegalStateException("receipt_mismatch")
      }
      // The receipt carries the whole confirmed favorite order, not just the moved entry.
      libraryReceipt(op, JSONObject().put("_id", args.getString("id")).put("favoriteIds", JSONArray(order)))
      return
    }

    if (op.command == "reorder") {
      val orderedId = args.getJSONArray("orderedIds")
      // A reorder needs the local folder and its remote id; requireNotNull throws
      // IllegalArgumentException if either is missing. Top-level folders are ordered under the
      // "root" bucket.
      val folder = requireNotNull(dao.folder(op.entityId))
      val folderId = requireNotNull(folder.remoteId)
      val currentRemote = requireNotNull(folderRemote(folderId))
      val parentId = stringOrNull(currentRemote, "parentId") ?: "root"
      // isConfirmed compares serialized JSON, so the ids and their order must match exactly.
      if (!isConfirmed(parentId, orderedId)) mutation("folders:reorder", args)
      if (!isConfirmed(parentId, orderedId)) throw IllegalStateException("receipt_mismatch")
      libraryReceipt(op, JSONObject().put("_id", folder.remoteId).put("orderedIds", orderedId))
      return
    }

    val folderId = args.getString("id")
    val shouldArchive = op.command == "archive"
    // From here the commands are update, archive, and any other command, which counts as a restore
    // because shouldArchive is false.
    var folder = folderRemote(folderId) ?: throw IllegalArgumentException("folder_unavailable")
    if (op.command == "update") {
      if (!matchesFolder(args, folder)) mutation("folders:update", args)
      // The folder is read again whether or not a mutation was sent, so the check uses the
      // server's current row.
      folder = requireNotNull(folderRemote(folderId))
      if (!matchesFolder(args, folder)) throw IllegalStateException("receipt_mismatch")
      acknowledge(op, folder, null)
      return
    }

    if (isArchived(folder) != shouldArchive) {
      mutation(if (shouldArchive) "folders:remove" else "folders:restore", args)
    }

    folder = requireNotNull(folderRemote(folderId))
    if (isArchived(folder) != shouldArchive) throw IllegalStateException("receipt_mismatch")

    // "_folders" in the payload lists local ids of descendant folders. Each one must reach the
    // same archived state on the server before the receipt is written. An empty array skips this
    // check.
    val descendants = JSONObject(op.payload).getJSONArray("_folders")
    for (index in 0 until descendants.length()) {
      val descendant = requireNotNull(requireNotNull(dao.folder(descendants.getString(index))).remoteId)
      val serverDescendant = requireNotNull(folderRemote(descendant))
      if (isArchived(serverDescendant) != shouldArchive) {
        throw IllegalStateException("receipt_mismatch")
      }
    }
    libraryReceipt(op, folder)
  }

  private fun favoriteKey(type: String?, id: String): String =
    if (type == "note") "entity:note:$id" else id

  // An entry missing from the order counts as already placed.
  private fun isPlaced(id: String, targetId: String, offset: Int, order: List<String>): Boolean {
    val index = order.indexOf(id)
    val targetIndex = order.indexOf(targetId)
    // Example: with order [a, b, c], id c, target b and offset 1, index 2 equals 1 + 1, so c is
    // placed. With offset -1, c would need index 0.
    return index < 0 || targetIndex < 0 || index == targetIndex + offset
  }

  private fun matchesFolder(args: JSONObject, current: JSONObject): Boolean {
    // An archived folder never matches, so an update aimed at one ends in receipt_mismatch.
    if (isArchived(current)) return false
    for (key in listOf("name", "parentId")) {
      // Only keys present in args are compared; a key left out of args is not checked.
      if (
        args.has(key) &&
          stringOrNull(args, key) != stringOrNull(current, key)
      ) return false
    }
    return true
  }

  // Stores the receipt, marks the operation acknowledged with its retry fields cleared, and marks
  // notes whose tailOperationId is this operation as synced.
  private fun libraryReceipt(op: OutboxOperation, row: JSONObject) {
    store.db.durable {
      dao.putReceipt(OperationReceipt(store.scope, op.operationId, row.toString(), row.getString("_id"), op.baseHash, op.sequence, now()))
      dao.putOperation(op.copy(state = "acknowledged", retryAt = 0L, lastError = null))
      dao.notes().filter { it.tailOperationId == op.operationId }.forEach {
        dao.putNote(it.copy(sequence = it.sequence, status = "synced"))
      }
    }
  }

  // Returns false when the payload has no legacyCaptureKey, or when no unarchived or archived
  // document carries it. Pages hold 8 items, and the first cursor is JSON null.
  private fun reconcileLegacyCreation(operation: OutboxOperation, args: JSONObject): Boolean {
    val key = stringOrNull(JSONObject(operation.payload), "legacyCaptureKey") ?: return false
    listOf(false, true).forEach { archived ->
      val seen = mutableSetOf<String?>()
      var cursor: String? = null
      while (true) {
        val response = query(
          "documents:listPage",
          JSONObject()
          .put("bodyProtocol", 1)
          .put("archived", archived)
          .put("paginationOpts", JSONObject().put("cursor", cursor ?: JSONObject.NULL).put("numItems", 8)),
        )
        val page = response.getJSONArray("page")
        for (index in 0 until page.length()) {
          val row = page.getJSONObject(index)
          // The first row with the key decides the outcome: it is either acknowledged or causes
          // receipt_mismatch, and later rows are never examined.
          if (row.optString("captureRequestId") != key) continue
          val body = hydrate(row)
          // The hash is recomputed from the hydrated body and written into the row, so the
          // comparison and the stored receipt use the hash of the actual content.
          row.put("contentHash", BodyCodec.hash(body))
          if (!isArchived(row) && row.getString("contentHash") == JSONObject(requireNotNull(operation.envelope)).getString("contentHash") && row.optString("title") == args.optString("title") && row.optString("source") == args.optString("source")) {
            acknowledge(operation, row, body)
            return true
          }
          throw IllegalStateException("receipt_mismatch")
        }
        if (response.getBoolean("isDone")) break
        cursor = response.getString("continueCursor")
        // A cursor seen before means the paging would loop, so it fails with "repeated_page"
        // instead.
        if (!seen.add(cursor)) throw IllegalStateException("repeated_page")
      }
    }
    return false
  }

  // Returns true only for an existing, unarchived row whose fields equal every field that args
  // sets. A create additionally needs captureRequestId to equal the operationId.
  private fun matches(operation: OutboxOperation, args: JSONObject, row: JSONObject): Boolean {
    if (stringOrNull(row, "_id") == null || isArchived(row)) return false
    if (operation.command == "create" && row.optString("captureRequestId") != operation.operationId) return false
    if (args.has("content") && stringOrNull(row, "contentHash") != stringOrNull(JSONObject(requireNotNull(operation.envelope)), "contentHash")) return false
    for (key in listOf("tags", "propertyFields")) if (args.has(key) && !jsonSame(args.opt(key), row.opt(key))) return false
    val mediaSizes = args.optJSONObject("mediaSizes")
    if (mediaSizes != null) {
      val current = row.optJSONObject("mediaSizes") ?: return false
      if (mediaSizes.keys().asSequence().toSet() != current.keys().asSequence().toSet()) return false
      // mediaSizes need identical key sets and equal numeric values; getDouble makes 1 and 1.0
      // compare equal.
      for (key in mediaSizes.keys().asSequence()) if (mediaSizes.getDouble(key) != current.getDouble(key)) return false
    }
    for (key in listOf("title", "source", "folderId", "audioUrl", "icon", "cover", "pageWidth", "entityType", "color")) {
      if (args.has(key)) {
        val current = stringOrNull(row, key)
        // Only the expected title is trimmed; the row's title is compared as stored.
        val expected = stringOrNull(args, key)?.let { if (key == "title") it.trim() else it }
        if (current != expected) return false
      }
    }
    return true
  }

  // Deep structural comparison: object key order is ignored, array order matters, and leaf values
  // compare with ==.
  private fun jsonSame(left: Any?, right: Any?): Boolean =
    when {
      left is JSONObject && right is JSONObject ->
        left.keys().asSequence().toSet() == right.keys().asSequence().toSet() &&
          left.keys().asSequence().all { jsonSame(left.get(it), right.get(it)) }
      left is JSONArray && right is JSONArray ->
        left.length() == right.length() &&
          (0 until left.length()).all { jsonSame(left.get(it), right.get(it)) }
      else -> left == right
    }

  // A missing folderOrder entry for parentId gives null, which never equals the serialized ids.
  private fun isConfirmed(parentId: String, ids: JSONArray): Boolean {
    checkActive()
    val order = remote.preferences()?.optJSONObject("folderOrder")?.optJSONArray(parentId)?.toString()
    return order == ids.toString()
  }

    /*
     * Keeps local notes and folders in step with the server after it accepts queued outbox operations,
     * and turns sync failures into short error codes. The store and its dao hold all shared state.
     * acknowledge writes a receipt, an id mapping, the operation's new status and a base copy in one
     * transaction. It then updates the note or folder row and hands the server row on for merging.
     * resolve re-checks the remote copy before taking it and only then lets the store apply the user's
     * choice. errorCode sorts exceptions by type, server code, HTTP status and message text.
     */
    fun resolve(id: String, choice: String, suffix: String) {
        /**
         * requireNotNull throws IllegalArgumentException when no conflict is recorded for the id,
         * so callers must only resolve ids that have one.
         */
        val conflict = requireNotNull(dao.conflict(id))
        // Taking the remote copy only goes through while that copy still
        // matches the recorded conflict; otherwise the conflict is refreshed.
        if (choice == "remote" && !VaultIds.isVault(id)) {
            val mapping = requireNotNull(dao.note(id))
            val remote = get(requireNotNull(mapping.remoteId))
            // Any one of three differences counts as a change: the remote is archived, its hash
            // differs, or its title differs.
            if (remote.isArchived() || remote.stringOrNull("contentHash") != conflict.remoteHash || remote.optString("title") != conflict.remoteTitle) {
                val operation = requireNotNull(dao.operation(conflict.operationId))
                // The reason is "archived" only for an archived remote; a title-only difference is
                // recorded as "content".
                store.markConflict(operation, remote, hydrate(remote), if (remote.isArchived()) "archived" else "content")
                // errorCode passes this message through as is, so the caller sees
                // "conflict_changed".
                throw IllegalStateException("conflict_changed")
            }
        }
        /**
         * Reached for any other choice, for vault ids, and for a remote copy that still matches
         * the conflict.
         */
        store.resolve(id, choice, suffix)
    }

    private fun acknowledge(
        operation: OutboxOperation,
        receipt: JSONObject,
        purgedTail: String?,
        remoteNote: JSONObject? = null,
    ) {
        store.db.durable {
            val remoteId = receipt.getString("_id")
            // When no full remote note is given, a copy of the receipt without its content field
            // is stored. The copy leaves the receipt itself whole for recordBase and acceptRemote
            // below.
            val stored = remoteNote ?: JSONObject(receipt.toString()).also { it.remove("content") }
            // The hash is read from the same object whose data is stored, so the two always agree.
            val remoteHash = if (remoteNote != null) remoteNote.stringOrNull("contentHash") else receipt.stringOrNull("contentHash")
            dao.putReceipt(
                OperationReceipt(store.scope, operation.operationId, stored.toString(), remoteId, remoteHash, operation.sequence, now())
            )
            dao.putMapping(IdMapping(store.scope, operation.entityType, operation.entityId, remoteId))
            // Resetting nextAttemptAt to 0 and clearing errorCode removes any leftover retry
            // state.
            dao.putOperation(operation.copy(state = "acknowledged", retryAt = 0L, lastError = null))
            store.recordBase(operation.entityType, operation.entityId, remoteNote ?: receipt)
            if (operation.entityType == "note") {
                // A created note that got a different remote id drops an
                // untouched local copy already stored under that id.
                if (operation.command == "create" && remoteId != operation.entityId && dao.note(remoteId) != null && !store.hasLocalChanges(remoteId) && !store.editorHolds(remoteId)) {
                    store.forgetPurged(setOf(remoteId), emptySet())
                }
                // The local note must still exist under its local entity id; otherwise
                // requireNotNull throws.
                val current = requireNotNull(dao.note(operation.entityId))
                dao.putNote(
                    current.copy(
                        remoteId = remoteId,
                        sequence = operation.sequence,
                        status = if (store.unconfirmed(current.id).isEmpty() && !store.editorStepsPending(current.id)) "synced" else "pending",
                    )
                )
                // Returns from the transaction here, so the folder steps below run only for entity
                // types other than "note".
                return@durable store.acceptRemote(receipt, purgedTail)
            }
            // Every entity type other than "note" is handled as a folder.
            val folder = requireNotNull(dao.folder(operation.entityId))
            dao.putFolder(folder.copy(remoteId = remoteId))
            store.acceptFolder(receipt)
        }
    }


}
