/*
 * Picks a note's open phase by checking, in order, whether there is a snapshot, whether its body
 * is present, whether the device is online and whether a failure was recorded. When the body is
 * already available the result is READY, even offline.
 */
package com.alrerix.android.net

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.local.AccountNotesRemote
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.FolderRow
import com.alrerix.android.local.LibraryMetadata
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteRow
import com.alrerix.android.local.NotesDatabase
import com.alrerix.android.local.NotesSynchronizer
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.vault.VaultIds
import com.alrerix.android.vault.VaultRepository
import com.alrerix.android.work.NotesSyncWorker
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

fun noteOpenPhase(
    snapshot: Note?,
    online: Boolean,
    failure: String?,
): NoteOpenPhase = when {
    snapshot == null -> NoteOpenPhase.LOADING
    snapshot.bodyAvailable -> NoteOpenPhase.READY
    !online -> NoteOpenPhase.OFFLINE
    failure != null -> NoteOpenPhase.DOWNLOAD_FAILED
    else -> NoteOpenPhase.DOWNLOADING
}

/*
 * Keeps one Session per signed-in account scope, and each Session pairs a local notes store with a
 * synchronizer that talks to the remote account. Reads come only from the local database, either
 * as Flows that join note rows with pending outbox operations or as one-off lists. Writes go to
 * the local store first and then schedule NotesSyncWorker to push them. Network work for a session
 * is serialized through that session's lock. History is the exception: it is fetched straight from
 * the API.
 */
object NotesRepository {
    /**
     * Keyed by scope.key(). Entries are only added, never removed, so a scope's store and
     * synchronizer live as long as the process.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    fun opened(): Boolean = sessions.isNotEmpty()

    class Session(
        val store: LocalNotesStore,
        val synchronizer: NotesSynchronizer,
        val owner: String
    ) {
        // A fair lock hands itself out in arrival order. refresh passes the lock to the
        // synchronizer, and open holds it for the whole call.
        val networkLock = ReentrantLock(true)
    }

    fun account(context: Context): AccountScope? = AccountScope.fromToken(
        AuthStore.token(context),
        ConvexClient.CONVEX_URL
    )

    /**
     * Requires a token that yields both an account scope and an owner. An explicit owner that
     * differs from the token's owner fails with account_mismatch. computeIfAbsent builds the
     * session only once per scope; later calls with any context get the cached instance.
     */
    fun session(context: Context, owner: String? = null): Session {
        val token = AuthStore.token(context)
        val scope = AccountScope.fromToken(token, ConvexClient.CONVEX_URL)
            ?: throw ConvexClient.NotSignedInException()
        val tokenOwner = CaptureRuntime.ownerFromToken(token)
            ?: throw IllegalArgumentException("account_mismatch")
        if (owner != null && owner != tokenOwner) {
            throw IllegalArgumentException("account_mismatch")
        }
        val app = context.applicationContext
        return sessions.computeIfAbsent(scope.key()) {
            val store = LocalNotesStore(
                NotesDatabase.open(context, scope),
                scope,
                { app.getString(R.string.library_untitled) }
            )
            val synchronizer = NotesSynchronizer(
                store,
                AccountNotesRemote(context.applicationContext, tokenOwner),
                { account(app) == scope && CaptureRuntime.owner(app) == tokenOwner }
            )
            Session(store, synchronizer, tokenOwner)
        }
    }

    /**
     * Content defaults to the stored preview, so list views never load bodies. Library fields are
     * parsed from metadata, with 0L as the createdAt fallback.
     */
    private fun note(row: NoteRow, content: String = row.preview): Note {
        val library = LibraryMetadata.from(row.metadata, 0L)
        return Note(
            id = row.id,
            title = row.title,
            content = content,
            updatedAt = row.updatedAt.toString(),
            icon = row.icon,
            folderId = row.folderId,
            source = row.source,
            bodyAvailable = row.bodyRef != null,
            syncStatus = row.status,
            pinned = row.pinned,
            archived = row.archived,
            sequence = row.sequence,
            false,
            metadata = row.metadata,
            createdAt = library.createdAt,
            tags = library.tags,
            words = library.words,
            weightBytes = library.weightBytes,
            weightComplete = library.weightComplete,
            audioUrl = library.audioUrl
        )
    }

    /**
     * Parses the row's metadata JSON on every call. A missing vault object gives vaultRoot false,
     * a null vaultId, and vaultReachable true. visibleFields "a,,b" becomes {a, b}, and "" becomes
     * the empty set.
     */
    private fun folder(row: FolderRow): Folder {
        val metadata = JSONObject(row.metadata)
        val vault = metadata.optJSONObject("vault")
        return Folder(
            id = row.id,
            name = row.name,
            parentId = row.parentId,
            archived = row.archived,
            pinned = row.pinned,
            position = row.position,
            visibleFields = row.visibleFields.split(',').filter { it.isNotEmpty() }.toSet(),
            systemMirror = metadata.optBoolean("isSystemMirror"),
            vault = vault?.optBoolean("root") == true,
            vaultId = vault?.optString("vaultId"),
            vaultAccess = vault?.optBoolean("access", true) ?: true,
            mirrorFlowId = metadata.optString("mirrorFlowId")
                .takeIf { metadata.optBoolean("isSystemMirror") && it.isNotBlank() }
        )
    }

    // Overlays the outbox state: a stopped operation for this note wins over the tail operation's state.
    private fun Note.withQueue(row: NoteRow, pending: List<OutboxOperation>): Note {
        // Only the first stopped operation for this note counts, and ones marked resolved_locally
        // are ignored.
        val blocked = pending.firstOrNull {
            it.entityId == row.id && it.state in LocalNotesStore.STOPPED && it.lastError != "resolved_locally"
        }
        // A row in needs_resolution keeps that status. Otherwise, with nothing blocked, the status
        // is the state of the pending operation matching tailOperationId, falling back to the row
        // status once that operation has left the queue.
        val status = when {
            row.status == "needs_resolution" -> row.status
            blocked == null -> pending.firstOrNull { it.operationId == row.tailOperationId }?.state ?: row.status
            else -> blocked.state
        }
        // syncError is null unless something is blocked. permission_denied and known causes pass
        // through unchanged, and any other error becomes "unknown".
        val cause = blocked?.let {
            when {
                it.state == "permission_denied" -> it.state
                it.lastError in NotesSynchronizer.CAUSES -> it.lastError
                else -> "unknown"
            }
        }
        return copy(syncStatus = status, syncError = cause)
    }

    /**
     * Emits again whenever either the note table or the outbox changes. All rows share one pending
     * list and show preview content.
     */
    fun observeNotes(session: Session): Flow<List<Note>> = combine(
        session.store.dao.observeNotes(),
        session.store.dao.observePending()
    ) { rows, pending ->
        rows.map { row -> note(row).withQueue(row, pending) }
    }

    fun observeFolders(session: Session): Flow<List<Folder>> =
        session.store.dao.observeFolders().map { rows -> rows.map(::folder) }

    /**
     * The row emitted by the flow only signals presence. noteSnapshot re-reads the row together
     * with its full body.
     */
    fun observeNote(session: Session, id: String): Flow<Note?> {
        return combine(
            session.store.dao.observeNote(id),
            session.store.dao.observePendingFor(id)
        ) { row, pending ->
            noteSnapshot(session, id, listOfNotNull(row), pending)
        }
    }

    internal fun noteSnapshot(
        session: Session,
        id: String,
        rows: List<NoteRow>,
        pending: List<OutboxOperation>
    ): Note? {
        // A missing row yields null, and so does a row deleted between the emission and the
        // re-read.
        if (rows.none { it.id == id }) return null
        val current = currentRow(session, id) ?: return null
        return note(current.first, current.second).withQueue(current.first, pending)
    }

    /**
     * Reading the row and the body in one transaction keeps the body consistent with that row
     * version. A note without a bodyRef gets an empty body.
     */
    private fun currentRow(session: Session, id: String): Pair<NoteRow, String>? =
        session.store.db.runInTransaction<Pair<NoteRow, String>?> {
            val row = session.store.dao.note(id) ?: return@runInTransaction null
            Pair(row, row.bodyRef?.let(session.store::body).orEmpty())
        }

    fun localNote(session: Session, id: String): Note? =
        currentRow(session, id)?.let { (row, body) -> note(row, body) }

    /**
     * Archived notes are excluded. A null folderId lists notes from every folder.
     */
    fun listNotes(context: Context, folderId: String? = null): List<Note> {
        val session = session(context)
        return session.store.dao.notes()
            .filter { !it.archived && (folderId == null || it.folderId == folderId) }
            .map(::note)
    }

    fun getNote(context: Context, id: String): Note {
        val session = session(context)
        // requireNotNull throws IllegalArgumentException when the id is not stored locally.
        return requireNotNull(currentRow(session, id)).let { (row, body) -> note(row, body) }
    }

    fun refresh(context: Context) {
        val session = session(context)
        // Runs the refresh synchronously on the caller's thread, then queues the worker for
        // pending uploads.
        session.synchronizer.refresh(session.networkLock)
        NotesSyncWorker.schedule(context)
    }

    fun open(context: Context, id: String, session: Session = session(context)) {
        session.networkLock.withLock { session.synchronizer.open(id) }
    }

    /**
     * FILE and LINK both map to "transcription". Every value returned is accepted by
     * createArguments.
     */
    fun sourceFor(kind: CaptureKind): String = when (kind) {
        CaptureKind.DICTATION -> "dictation"
        CaptureKind.MEETING -> "live"
        CaptureKind.FILE, CaptureKind.LINK -> "transcription"
    }

    internal fun createArguments(
        title: String,
        content: String,
        source: String = "manual",
        captureRequestId: String? = null
    ): JSONObject {
        // Any other source throws IllegalArgumentException. The captureRequestId key is left out
        // when it is null.
        require(source in setOf("dictation", "live", "transcription", "manual", "reader"))
        return JSONObject().put("title", title).put("content", content).put("source", source)
            .apply { captureRequestId?.let { put("captureRequestId", it) } }
    }

    fun createNote(
        context: Context,
        title: String,
        content: String,
        source: String = "manual",
        captureRequestId: String? = null,
        owner: String? = null,
        folderId: String? = null
    ): Note {
        // Passing owner makes a capture for a different account fail before anything is written.
        // The returned note carries the full content, not the preview.
        val session = session(context, owner)
        val row = session.store.createNote(title, content, source, folderId, captureRequestId)
        NotesSyncWorker.schedule(context)
        return note(row, content)
    }

    fun updateNote(
        context: Context,
        id: String,
        title: String,
        content: String,
        session: Session = session(context)
    ): Note {
        val row = session.store.edit(id, title, content)
        // When the signed-in account has changed since the session was taken, the edit is still
        // saved locally but no EDIT sync is scheduled.
        if (account(context) == session.store.scope) {
            NotesSyncWorker.schedule(context, NotesSyncWorker.Trigger.EDIT)
        }
        return note(row, content)
    }

    fun retryStopped(context: Context, id: String, session: Session = session(context)): Int {
        // The worker is scheduled only when at least one operation was actually requeued.
        val count = session.store.retryStopped(id)
        if (count > 0) NotesSyncWorker.schedule(context)
        return count
    }

    fun discardStopped(
        context: Context,
        id: String,
        session: Session = session(context),
        allowLoss: Boolean = false
    ): Note {
        // Vault notes are discarded through VaultRepository and do not schedule the worker.
        if (VaultIds.isNote(id)) {
            return note(VaultRepository.discard(context, session.store, id))
        }
        val row = session.store.discardStopped(id, allowLoss)
        NotesSyncWorker.schedule(context)
        return note(row)
    }

    fun saveAsNewNote(
        context: Context,
        id: String,
        suffix: String,
        session: Session = session(context)
    ): Note {
        val row = session.store.saveAsNewNote(id, suffix)
        NotesSyncWorker.schedule(context)
        // The body is loaded from the new row's bodyRef, since the copy has no caller-supplied
        // content.
        return note(row, row.bodyRef?.let(session.store::body).orEmpty())
    }

    fun deleteNote(context: Context, id: String) {
        // Archives rather than removes, so listNotes stops returning the note and the archive
        // reaches the remote on the next sync.
        session(context).store.archive(id)
        NotesSyncWorker.schedule(context)
    }

    fun createFolder(context: Context, name: String, parentId: String?): Folder {
        val row = session(context).store.createFolder(name, parentId)
        NotesSyncWorker.schedule(context)
        // Only id, name and parentId are filled in. The remaining Folder fields keep their
        // constructor defaults.
        return Folder(row.id, row.name, row.parentId)
    }

    fun listFolders(context: Context): List<Folder> =
        session(context).store.dao.folders().filter { !it.archived }
            .map { Folder(it.id, it.name, it.parentId) }

    /**
     * Goes to the network on every call instead of the local store.
     */
    fun listHistory(context: Context, limit: Int = 50): List<HistoryEntry> {
        val arr = JSONArray(ApiClient.get(context, "/v1/history?limit=$limit"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            HistoryEntry(
                id = o.optString("id"),
                module = o.optString("module"),
                text = o.optString("output_text").ifBlank { o.optString("input_text") },
                createdAt = o.optString("created_at").takeIf { it.isNotBlank() }
            )
        }
    }
}
