package com.alrerix.android.local

import android.util.Log
import com.alrerix.android.net.SessionManager
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * Pulls notes, folders and settings from the server into the local store, either as a full catalog
 * pass or by replaying the change feed from a saved cursor. A new feed position is first saved
 * under "sync:feedPendingAck" and becomes "sync:feedCursor" only in confirmFeed.
 */
class NotesSynchronizer private constructor(
    private val store: LocalNotesStore,
    private val remote: NotesRemote
) {
    private val dao = store.getDb().dao()
    /**
     * Counts feed changes that applyChanges accepted because their revision was newer than the
     * locally known one.
     */
    private var foreignApplied = 0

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
                store.getDb().durable {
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
        remote.preferences()?.let { acceptPreferences(store, it) }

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
        store.getDb().durable {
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
                                        operation = operation
                                    )
                                }
                                else -> {
                                    store.acceptRemote(document, operation = operation)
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
            store.getDb().durable {
                if (!editorTagsAwaitServer(dao.pending())) {
                    projectEditorTags(
                        store,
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
            store.getDb().durable {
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
}
