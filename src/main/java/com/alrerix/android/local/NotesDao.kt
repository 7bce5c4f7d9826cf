/*
 * Declares the reads and writes on the local store: notes and folders, bodies kept as parts under
 * a reference, full-text search, editor versions, bases and transactions, the outbox of pending
 * operations with receipts, undo and redo history, id mappings and named sync state. Plain methods
 * return or change rows directly, while the observe methods hand back a Flow that callers collect
 * to read the same data. Nullable lookups return null when nothing matches.
 */
package com.alrerix.android.local

import kotlinx.coroutines.flow.Flow

interface NotesDao {
    /**
     * Returns a nullable result, so callers must handle a note that has no stored base.
     */
    fun base(id: String): EditorBase?

    fun bodyChars(): Long

    fun bodyPartCount(): Int

    fun clearClipboardBodies()

    fun clearEditorRelations()

    fun clearEditorTagLinks()

    fun clearEditorTags()

    fun conflict(id: String): NoteConflict?

    fun deleteBasesBefore(id: String, generation: Long): Int

    fun deleteCoveredTransactions(id: String, through: Long): Int

    fun deleteFolder(id: String)

    fun deleteNote(id: String)

    fun deleteSearch(id: String)

    fun deleteSyncState(name: String)

    fun deleteUnreferencedBodies(): Int

    fun discardHistoryBodies()

    fun discardRedo()

    fun editorRelations(): List<EditorRelationRow>

    fun editorTagLinks(): List<EditorTagLinkRow>

    fun editorTags(): List<EditorTagRow>

    fun folder(id: String): FolderRow?

    fun folders(): List<FolderRow>

    /**
     * History ids are Long, which matches the Long that putHistory returns for a new entry.
     */
    fun history(id: Long): LibraryHistory?

    fun historyState(id: Long, undone: Boolean)

    fun localMapping(type: String, id: String): IdMapping?

    fun mapping(type: String, id: String): IdMapping?

    fun maxTransactionSequence(id: String): Long?

    fun note(id: String): NoteRow?

    fun notes(): List<NoteRow>

    /**
     * Returns note ids as plain strings, not whole rows.
     */
    fun notesWithLocalVersions(): List<String>

    /**
     * The observe methods return a Flow, so the results are read by collecting it, not by a direct
     * call.
     */
    fun observeConflicts(): Flow<List<NoteConflict>>

    fun observeFolders(): Flow<List<FolderRow>>

    fun observeHistoryAvailability(): Flow<LibraryHistoryAvailability>

    fun observeNote(id: String): Flow<NoteRow?>

    fun observeNotes(): Flow<List<NoteRow>>

    fun observePending(): Flow<List<OutboxOperation>>

    fun observePendingFor(id: String): Flow<List<OutboxOperation>>

    fun observeSyncState(): Flow<List<SyncState>>

    fun observeVersions(id: String): Flow<List<EditorVersion>>

    fun operation(id: String): OutboxOperation?

    fun parts(ref: String): List<BodyPart>

    /**
     * pending covers all outbox operations, while pendingFor narrows them to one id; both also
     * have observed Flow forms.
     */
    fun pending(): List<OutboxOperation>

    fun pendingFor(id: String): List<OutboxOperation>

    fun putBase(row: EditorBase)

    fun putConflict(row: NoteConflict)

    fun putEditorRelations(rows: List<EditorRelationRow>)

    fun putEditorTagLinks(rows: List<EditorTagLinkRow>)

    fun putEditorTags(rows: List<EditorTagRow>)

    fun putFolder(row: FolderRow)

    /**
     * Returns the Long id of the stored entry, which history and historyState then take.
     */
    fun putHistory(row: LibraryHistory): Long

    fun putHistoryBodies(rows: List<HistoryBody>)

    fun putMapping(row: IdMapping)

    fun putNote(row: NoteRow)

    fun putOperation(row: OutboxOperation)

    fun putParts(rows: List<BodyPart>)

    fun putReceipt(row: OperationReceipt)

    fun putRemoteVersion(row: EditorVersion)

    fun putSearch(row: NoteSearchRow)

    fun putShadow(row: RemoteShadow)

    fun putSyncState(row: SyncState)

    fun putTransaction(row: EditorTransaction)

    fun putVersion(row: EditorVersion)

    fun receipt(id: String): OperationReceipt?

    fun redo(): LibraryHistory?

    fun search(query: String, limit: Int): List<NoteSearchHit>

    /**
     * Takes the same query string as search, but with no limit.
     */
    fun searchCount(query: String): Int

    fun searchTitle(id: String, title: String): Int

    fun shadow(type: String, id: String): RemoteShadow?

    fun syncState(name: String): SyncState?

    fun syncStates(prefix: String): List<SyncState>

    /**
     * Matches sync state names by prefix and then by value, whereas syncStates filters by prefix
     * alone.
     */
    fun syncStatesWithValue(prefix: String, value: String): List<SyncState>

    fun transactionCount(id: String): Int

    fun transactions(id: String): List<EditorTransaction>

    fun trimHistory(keep: Int)

    /**
     * Both undo and redo may return null when no history entry is available.
     */
    fun undo(): LibraryHistory?

    fun updateBase(row: EditorBase)

    fun version(id: String): EditorVersion?

    fun versions(id: String): List<EditorVersion>

    fun wakeOffline(): Int
}
