/*
 * Implements NotesDao over the notes database through Room's SQLite driver API, in the shape Room
 * generates: one insert adapter per written entity, built once in init, and one prepared statement
 * per call. Reads either run once and block the caller or come back as Flows that createFlow
 * re-runs whenever one of their tables changes. Every reader finds its columns by name, turns
 * stored integers back into booleans and rebuilds the AccountScope from its three columns, so the
 * adapters, the SQL column lists and the readers must change together.
 */
package com.alrerix.android.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements NotesDao against a single RoomDatabase. The database, the insert adapters and the
 * base update adapter are assigned once in init, so every call on one instance shares them.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class NotesDao_Impl(
  __db: RoomDatabase,
) : NotesDao {
  /**
   * Database that every write, one-shot read and Flow in this class runs against.
   */
  private val __db: RoomDatabase

  /**
   * Writes whole notes rows, replacing a row with the same key; used by putNote.
   */
  private val __insertAdapterOfNoteRow: EntityInsertAdapter<NoteRow>

  /**
   * Writes folder rows with replace-on-conflict; used by putFolder.
   */
  private val __insertAdapterOfFolderRow: EntityInsertAdapter<FolderRow>

  /**
   * Writes body parts with INSERT OR IGNORE, so a part already stored under the same hash is kept.
   */
  private val __insertAdapterOfBodyPart: EntityInsertAdapter<BodyPart>

  /**
   * Writes remote shadows, replacing the earlier shadow of the same entity.
   */
  private val __insertAdapterOfRemoteShadow: EntityInsertAdapter<RemoteShadow>

  /**
   * Inserts editor bases with ABORT, so a second base for the same note and generation fails.
   */
  private val __insertAdapterOfEditorBase: EntityInsertAdapter<EditorBase>

  /**
   * Inserts editor transactions with ABORT on a repeated note and sequence.
   */
  private val __insertAdapterOfEditorTransaction: EntityInsertAdapter<EditorTransaction>

  /**
   * Writes outbox operations, replacing the stored row with the same operation id.
   */
  private val __insertAdapterOfOutboxOperation: EntityInsertAdapter<OutboxOperation>

  /**
   * Writes local-to-remote id mappings with replace-on-conflict.
   */
  private val __insertAdapterOfIdMapping: EntityInsertAdapter<IdMapping>

  /**
   * Writes named sync values, overwriting the earlier value of the same name.
   */
  private val __insertAdapterOfSyncState: EntityInsertAdapter<SyncState>

  /**
   * Writes conflict rows, replacing the one recorded for the same operation.
   */
  private val __insertAdapterOfNoteConflict: EntityInsertAdapter<NoteConflict>

  /**
   * Writes operation receipts, replacing the one stored for the same operation.
   */
  private val __insertAdapterOfOperationReceipt: EntityInsertAdapter<OperationReceipt>

  /**
   * Inserts local versions with ABORT, so a version id is never overwritten.
   */
  private val __insertAdapterOfEditorVersion: EntityInsertAdapter<EditorVersion>

  /**
   * Writes remote versions, replacing a cached copy with the same id.
   */
  private val __insertAdapterOfEditorVersion_1: EntityInsertAdapter<EditorVersion>

  /**
   * Writes editor tags with replace-on-conflict.
   */
  private val __insertAdapterOfEditorTagRow: EntityInsertAdapter<EditorTagRow>

  /**
   * Writes tag links with replace-on-conflict.
   */
  private val __insertAdapterOfEditorTagLinkRow: EntityInsertAdapter<EditorTagLinkRow>

  /**
   * Writes editor relations with replace-on-conflict.
   */
  private val __insertAdapterOfEditorRelationRow: EntityInsertAdapter<EditorRelationRow>

  /**
   * Adds rows to the note_search full-text index.
   */
  private val __insertAdapterOfNoteSearchRow: EntityInsertAdapter<NoteSearchRow>

  /**
   * Inserts library history entries; an id of 0 lets SQLite assign the next id.
   */
  private val __insertAdapterOfLibraryHistory: EntityInsertAdapter<LibraryHistory>

  /**
   * Links kept bodies to history entries, ignoring a pair already stored.
   */
  private val __insertAdapterOfHistoryBody: EntityInsertAdapter<HistoryBody>

  /**
   * Rewrites an editor_bases row in place, matched by scope, note and generation.
   */
  private val __updateAdapterOfEditorBase: EntityDeleteOrUpdateAdapter<EditorBase>

  init {
    this.__db = __db
    this.__insertAdapterOfNoteRow = NoteRowReplaceInsertAdapter()
    this.__insertAdapterOfFolderRow = FolderInsertAdapter()
    this.__insertAdapterOfBodyPart = BodyPartInsertAdapter()
    this.__insertAdapterOfRemoteShadow = RemoteShadowInsertAdapter()
    this.__insertAdapterOfEditorBase = EditorBaseInsertAdapter()
    this.__insertAdapterOfEditorTransaction = EditorTransactionInsertAdapter()
    this.__insertAdapterOfOutboxOperation = OutboxOperationInsertAdapter()
    this.__insertAdapterOfIdMapping = IdMappingInsertAdapter()
    this.__insertAdapterOfSyncState = SyncStateInsertAdapter()
    this.__insertAdapterOfNoteConflict = NoteConflictInsertAdapter()
    this.__insertAdapterOfOperationReceipt = OperationReceiptInsertAdapter()
    this.__insertAdapterOfEditorVersion = EditorVersionAbortInsertAdapter()
    this.__insertAdapterOfEditorVersion_1 = EditorVersionReplaceInsertAdapter()
    this.__insertAdapterOfEditorTagRow = EditorTagInsertAdapter()
    this.__insertAdapterOfEditorTagLinkRow = EditorTagLinkInsertAdapter()
    this.__insertAdapterOfEditorRelationRow = EditorRelationInsertAdapter()
    this.__insertAdapterOfNoteSearchRow = NoteSearchInsertAdapter()
    this.__insertAdapterOfLibraryHistory = LibraryHistoryInsertAdapter()
    this.__insertAdapterOfHistoryBody = HistoryBodyInsertAdapter()
    this.__updateAdapterOfEditorBase = EditorBaseUpdateAdapter()
  }

  /**
   * The newest base of the note, by generation; null when the note has none.
   */
  public override fun base(id: String): EditorBase? = performBlocking(__db, true, false) {
      // The block receives the connection Room lends for this call. With read-only set and no
      // transaction, performBlocking holds the calling thread until the block returns its value.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM editor_bases WHERE noteId = ? ORDER BY generation DESC LIMIT 1")
    // The finally below closes the prepared statement on every path, including a throw from a
    // column lookup or a getter, so the connection is not left holding it.
    try {
      var _argIndex: Int = 1
      // Parameters are numbered from 1, and the single placeholder in the WHERE clause takes the
      // note id.
      _stmt.bindText(_argIndex, id)
      // Columns are looked up by name once, before stepping, so the order in which SELECT *
      // returns them does not matter. A column the table lacks throws here, before any row is
      // read.
      val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
      val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
      val _columnIndexOfSaveSessionId: Int = getColumnIndexOrThrow(_stmt, "saveSessionId")
      val _columnIndexOfFormatVersion: Int = getColumnIndexOrThrow(_stmt, "formatVersion")
      val _columnIndexOfEditorDocumentRef: Int = getColumnIndexOrThrow(_stmt, "editorDocumentRef")
      val _columnIndexOfEngineGeneration: Int = getColumnIndexOrThrow(_stmt, "engineGeneration")
      val _columnIndexOfEngineThroughSeq: Int = getColumnIndexOrThrow(_stmt, "engineThroughSeq")
      val _columnIndexOfEngineRevision: Int = getColumnIndexOrThrow(_stmt, "engineRevision")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // One step is enough because of LIMIT 1 after sorting by generation descending. Bases at
      // generations 3, 4 and 7 yield the one at 7, and a note with no bases yields no row at all.
      val _result: EditorBase?
      if (_stmt.step()) {
        val _item: EditorBase
        val _tmpNoteId: String
        // noteId is non-null in EditorBase, so it is read without a null test.
        _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
        val _tmpGeneration: Long
        _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
        val _tmpBodyRef: String
        _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpContentHash: String
        _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
        val _tmpSaveSessionId: String
        _tmpSaveSessionId = _stmt.getText(_columnIndexOfSaveSessionId)
        val _tmpFormatVersion: Int
        // formatVersion is read as a 64-bit value and narrowed to Int, so a stored value beyond
        // Int range would not come back unchanged.
        _tmpFormatVersion = _stmt.getLong(_columnIndexOfFormatVersion).toInt()
        val _tmpEditorDocumentRef: String?
        if (_stmt.isNull(_columnIndexOfEditorDocumentRef)) {
          // Each nullable column is tested for NULL first, so a SQL NULL becomes Kotlin null and
          // only a present value is read as text.
          _tmpEditorDocumentRef = null
        } else {
          _tmpEditorDocumentRef = _stmt.getText(_columnIndexOfEditorDocumentRef)
        }
        val _tmpEngineGeneration: String?
        if (_stmt.isNull(_columnIndexOfEngineGeneration)) {
          _tmpEngineGeneration = null
        } else {
          _tmpEngineGeneration = _stmt.getText(_columnIndexOfEngineGeneration)
        }
        val _tmpEngineThroughSeq: Long
        // engineThroughSeq is read without a null test because EditorBase holds it as a non-null
        // Long.
        _tmpEngineThroughSeq = _stmt.getLong(_columnIndexOfEngineThroughSeq)
        val _tmpEngineRevision: Long
        _tmpEngineRevision = _stmt.getLong(_columnIndexOfEngineRevision)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        // AccountScope has no column of its own. Its three parts sit in accountUserId,
        // environmentId and dataEpoch and are rebuilt here in that order, which has to match the
        // constructor.
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // Constructor arguments are positional, with scope first. Many neighbours are Strings, so
        // a reordered EditorBase would still compile and silently swap values; this call and the
        // class must change together.
        _item = EditorBase(_tmpScope,_tmpNoteId,_tmpGeneration,_tmpBodyRef,_tmpTitle,_tmpContentHash,_tmpSaveSessionId,_tmpFormatVersion,_tmpEditorDocumentRef,_tmpEngineGeneration,_tmpEngineThroughSeq,_tmpEngineRevision)
        _result = _item
      } else {
        _result = null
      }
      // The last expression of the try is the lambda's value, which performBlocking hands back to
      // the caller.
      _result
    } finally {
      // Closing here also runs when no row was found, so every return path frees the statement.
      _stmt.close()
    }
  }

  /**
   * Total characters held in body parts; 0 for an empty table.
   */
  public override fun bodyChars(): Long = performBlocking(__db, true, false) {
      // This is read-only and outside a transaction, like the other one-shot reads. The sum is
      // computed inside SQLite, so no part text is loaded into memory.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COALESCE(SUM(LENGTH(text)), 0) FROM body_parts")
    try {
      // SUM over an empty table is NULL, which COALESCE turns into 0. LENGTH counts the characters
      // of a text value, so parts of 3 and 5 characters give 8.
      val _result: Long
      if (_stmt.step()) {
        // An aggregate with no GROUP BY yields one row, so this branch is the one taken; the 0L
        // below only covers a statement that returns nothing.
        _result = _stmt.getLong(0)
      } else {
        _result = 0L
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Number of stored body parts.
   */
  public override fun bodyPartCount(): Int = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM body_parts")
    try {
      val _result: Int
      if (_stmt.step()) {
        // COUNT arrives as a 64-bit value and is narrowed to the Int the interface returns. An
        // empty table counts 0.
        _result = _stmt.getLong(0).toInt()
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Drops the body links kept for the clipboard, which use history id -1.
   */
  public override fun clearClipboardBodies(): Unit = performBlocking(__db, false, true) {
      // Writes run with read-only off and inside a transaction, so the delete is committed only
      // when the block returns without throwing.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM history_bodies WHERE historyId = -1")
    try {
      // A DELETE returns no rows, so one step runs it to the end. Until this runs, the links under
      // -1 count as references in deleteUnreferencedBodies, so the bodies they name survive a
      // sweep.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every editor relation row.
   */
  public override fun clearEditorRelations(): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM editor_relations")
    try {
      // With no WHERE clause, every row goes, whatever its account scope.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every tag link row.
   */
  public override fun clearEditorTagLinks(): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM editor_tag_links")
    try {
      // Only editor_tag_links is named here; tags and relations are cleared by their own calls.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every editor tag row.
   */
  public override fun clearEditorTags(): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM editor_tags")
    try {
      // Run before putEditorTags, this leaves only the rows of the new list, since no old tag
      // remains beside the replacing insert.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The note's open conflict, the latest by sequence; resolved conflicts are not returned.
   */
  public override fun conflict(id: String): NoteConflict? = performBlocking(__db, true, false) {
      // This is a blocking read like base, and the note id fills the only placeholder.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM conflicts WHERE noteId = ? AND resolved = 0 ORDER BY sequence DESC LIMIT 1")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // Every reader in this class resolves columns by name, so a renamed column fails at this
      // lookup instead of reading the wrong value.
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
      val _columnIndexOfLocalBodyRef: Int = getColumnIndexOrThrow(_stmt, "localBodyRef")
      val _columnIndexOfRemoteBodyRef: Int = getColumnIndexOrThrow(_stmt, "remoteBodyRef")
      val _columnIndexOfBaseHash: Int = getColumnIndexOrThrow(_stmt, "baseHash")
      val _columnIndexOfLocalTitle: Int = getColumnIndexOrThrow(_stmt, "localTitle")
      val _columnIndexOfRemoteTitle: Int = getColumnIndexOrThrow(_stmt, "remoteTitle")
      val _columnIndexOfRemoteHash: Int = getColumnIndexOrThrow(_stmt, "remoteHash")
      val _columnIndexOfRemoteMetadata: Int = getColumnIndexOrThrow(_stmt, "remoteMetadata")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // Sorting by sequence descending before LIMIT 1 picks the latest open conflict. Open
      // conflicts at sequences 2 and 6 return the one at 6.
      val _result: NoteConflict?
      if (_stmt.step()) {
        val _item: NoteConflict
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpNoteId: String
        _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
        val _tmpLocalBodyRef: String
        _tmpLocalBodyRef = _stmt.getText(_columnIndexOfLocalBodyRef)
        val _tmpRemoteBodyRef: String?
        if (_stmt.isNull(_columnIndexOfRemoteBodyRef)) {
          // remoteBodyRef, baseHash and remoteHash may be NULL and come back as null, while
          // localBodyRef is always read as text.
          _tmpRemoteBodyRef = null
        } else {
          _tmpRemoteBodyRef = _stmt.getText(_columnIndexOfRemoteBodyRef)
        }
        val _tmpBaseHash: String?
        if (_stmt.isNull(_columnIndexOfBaseHash)) {
          _tmpBaseHash = null
        } else {
          _tmpBaseHash = _stmt.getText(_columnIndexOfBaseHash)
        }
        val _tmpLocalTitle: String
        _tmpLocalTitle = _stmt.getText(_columnIndexOfLocalTitle)
        val _tmpRemoteTitle: String
        _tmpRemoteTitle = _stmt.getText(_columnIndexOfRemoteTitle)
        val _tmpRemoteHash: String?
        if (_stmt.isNull(_columnIndexOfRemoteHash)) {
          _tmpRemoteHash = null
        } else {
          _tmpRemoteHash = _stmt.getText(_columnIndexOfRemoteHash)
        }
        val _tmpRemoteMetadata: String
        _tmpRemoteMetadata = _stmt.getText(_columnIndexOfRemoteMetadata)
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpResolved: Boolean
        // Any non-zero stored value reads as true. Since the query keeps only resolved = 0, rows
        // returned here carry false.
        _tmpResolved = _stmt.getLong(_columnIndexOfResolved).toInt() != 0
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // NoteConflict takes thirteen positional arguments with scope first. Its columns, this
        // call, observeConflicts and the insert adapter have to stay in step.
        _item = NoteConflict(_tmpScope,_tmpOperationId,_tmpNoteId,_tmpLocalBodyRef,_tmpRemoteBodyRef,_tmpBaseHash,_tmpLocalTitle,_tmpRemoteTitle,_tmpRemoteHash,_tmpRemoteMetadata,_tmpSequence,_tmpKind,_tmpResolved)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the note's bases older than generation and returns how many went.
   */
  public override fun deleteBasesBefore(id: String, generation: Long): Int = performBlocking(__db, false, true) {
      // The delete runs inside a write transaction, and the count returned below is taken on the
      // same connection right after it.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM editor_bases WHERE noteId = ? AND generation < ?")
    try {
      var _argIndex: Int = 1
      // The note id fills placeholder 1 and the generation fills placeholder 2, matching their
      // order in the SQL.
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      // The test is strictly less than. With generation 5 and bases at 3, 4, 5 and 6, the bases at
      // 3 and 4 go, 5 and 6 stay, and 2 is returned.
      _stmt.bindLong(_argIndex, generation)
      _stmt.step()
      // The count is read after the DELETE has stepped and before the statement closes. This
      // number of rows the statement changed becomes the value performBlocking returns.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the note's transactions up to and including sequence through; returns the count.
   */
  public override fun deleteCoveredTransactions(id: String, through: Long): Int = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM editor_transactions WHERE noteId = ? AND sequence <= ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      // The bound sequence is inclusive. Through 10, with transactions at 8, 10 and 11, deletes 8
      // and 10 and returns 2, leaving 11.
      _stmt.bindLong(_argIndex, through)
      _stmt.step()
      // This is the same change count as in deleteBasesBefore; 0 means the note had nothing at or
      // below through.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the folder row; a missing id changes nothing.
   */
  public override fun deleteFolder(id: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM folders WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A DELETE by primary key removes at most one row, and nothing reports whether one existed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the note row; a missing id changes nothing.
   */
  public override fun deleteNote(id: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM notes WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // This statement touches only the notes table. The note's full-text rows are removed by
      // deleteSearch, and its body parts stay until deleteUnreferencedBodies finds them
      // unreferenced.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the note's full-text rows.
   */
  public override fun deleteSearch(id: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM note_search WHERE noteId = ?")
    try {
      var _argIndex: Int = 1
      // The WHERE matches every note_search row carrying this noteId, however many putSearch has
      // added.
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the named sync value.
   */
  public override fun deleteSyncState(name: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM sync_state WHERE name = ?")
    try {
      var _argIndex: Int = 1
      // Once the value is removed, it no longer counts as a body reference in
      // deleteUnreferencedBodies.
      _stmt.bindText(_argIndex, name)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes body parts that no note, shadow, base, transaction, operation, conflict, version,
   * task, history link or sync value refers to, and returns how many parts went.
   */
  public override fun deleteUnreferencedBodies(): Int = performBlocking(__db, false, true) {
      // The whole sweep is one statement in one write transaction, so the reference set and the
      // delete see the same state of every table.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM body_parts WHERE bodyRef NOT IN (SELECT bodyRef FROM notes WHERE bodyRef IS NOT NULL UNION SELECT bodyRef FROM remote_shadow WHERE bodyRef IS NOT NULL UNION SELECT bodyRef FROM editor_bases UNION SELECT editorDocumentRef FROM editor_bases WHERE editorDocumentRef IS NOT NULL UNION SELECT bodyRef FROM editor_transactions UNION SELECT bodyRef FROM outbox WHERE bodyRef IS NOT NULL UNION SELECT localBodyRef FROM conflicts UNION SELECT remoteBodyRef FROM conflicts WHERE remoteBodyRef IS NOT NULL UNION SELECT bodyRef FROM editor_versions WHERE bodyRef IS NOT NULL UNION SELECT bodyRef FROM task_rows UNION SELECT bodyRef FROM task_history UNION SELECT bodyRef FROM history_bodies UNION SELECT value FROM sync_state)")
    try {
      // Each UNION branch lists the refs one table still uses, and UNION drops duplicates, so a
      // ref held by both a note and its shadow counts once. The IS NOT NULL filters keep NULL out
      // of the set, since NOT IN against a set holding NULL matches no row. Every sync value is
      // taken as a possible ref, so a part whose ref equals any stored sync value is kept.
      _stmt.step()
      // The count is of part rows, not bodies: one unreferenced body stored as three parts adds 3.
      // Run this after the deletes that drop references, such as deleteNote, discardHistoryBodies
      // or clearClipboardBodies; run before them, it keeps bodies those rows still name.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Drops the body links of undone history entries, the branch a new change discards.
   */
  public override fun discardHistoryBodies(): Unit = performBlocking(__db, false, true) {
      // The subquery finds entries by undone = 1, so this has to run before discardRedo. Once
      // those entries are deleted, their links can no longer be found this way.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM history_bodies WHERE historyId IN (SELECT id FROM library_history WHERE undone = 1)")
    try {
      // With undone entries 4 and 5, every link whose historyId is 4 or 5 goes. Links of entries
      // still in force, and clipboard links under -1, stay.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every undone history entry, so nothing is left to redo.
   */
  public override fun discardRedo(): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM library_history WHERE undone = 1")
    try {
      // With entries 1 to 5, where 4 and 5 are undone, both of those rows go; undo then returns 3
      // and redo returns null.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every stored editor relation.
   */
  public override fun editorRelations(): List<EditorRelationRow> = performBlocking(__db, true, false) {
      // The read is read-only, with no WHERE and no ORDER BY, so rows of every scope come back in
      // whatever order SQLite yields.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM editor_relations")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfFromType: Int = getColumnIndexOrThrow(_stmt, "fromType")
      val _columnIndexOfFromId: Int = getColumnIndexOrThrow(_stmt, "fromId")
      val _columnIndexOfToType: Int = getColumnIndexOrThrow(_stmt, "toType")
      val _columnIndexOfToId: Int = getColumnIndexOrThrow(_stmt, "toId")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<EditorRelationRow> = mutableListOf()
      // Each step fills one row. An empty table leaves the fresh list empty, so the caller gets an
      // empty list, not null.
      while (_stmt.step()) {
        val _item: EditorRelationRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpFromType: String
        _tmpFromType = _stmt.getText(_columnIndexOfFromType)
        val _tmpFromId: String
        _tmpFromId = _stmt.getText(_columnIndexOfFromId)
        val _tmpToType: String
        _tmpToType = _stmt.getText(_columnIndexOfToType)
        val _tmpToId: String
        _tmpToId = _stmt.getText(_columnIndexOfToId)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // Scope comes first, then the five text columns in constructor order. Four of them are
        // Strings of like meaning, so a reorder here would compile and swap from with to.
        _item = EditorRelationRow(_tmpScope,_tmpId,_tmpFromType,_tmpFromId,_tmpToType,_tmpToId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every stored tag link.
   */
  public override fun editorTagLinks(): List<EditorTagLinkRow> = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM editor_tag_links")
    try {
      val _columnIndexOfTagId: Int = getColumnIndexOrThrow(_stmt, "tagId")
      val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
      val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<EditorTagLinkRow> = mutableListOf()
      // Every link is read, across all tags and entities; this method does no filtering by tag or
      // entity.
      while (_stmt.step()) {
        val _item: EditorTagLinkRow
        val _tmpTagId: String
        _tmpTagId = _stmt.getText(_columnIndexOfTagId)
        val _tmpEntityType: String
        _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
        val _tmpEntityId: String
        _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // tagId, entityType and entityId follow the scope in constructor order.
        _item = EditorTagLinkRow(_tmpScope,_tmpTagId,_tmpEntityType,_tmpEntityId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every stored editor tag.
   */
  public override fun editorTags(): List<EditorTagRow> = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM editor_tags")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<EditorTagRow> = mutableListOf()
      // All tags of every scope are read, with no ORDER BY.
      while (_stmt.step()) {
        val _item: EditorTagRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpColor: String
        _tmpColor = _stmt.getText(_columnIndexOfColor)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // color is read as plain text, with no conversion.
        _item = EditorTagRow(_tmpScope,_tmpId,_tmpName,_tmpColor)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The folder with this local id, or null.
   */
  public override fun folder(id: String): FolderRow? = performBlocking(__db, true, false) {
      // This is a blocking read by primary key, so at most one row can match.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM folders WHERE id = ?")
    try {
      var _argIndex: Int = 1
      // The local id fills the only placeholder; remoteId plays no part in the lookup.
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
      val _columnIndexOfVisibleFields: Int = getColumnIndexOrThrow(_stmt, "visibleFields")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: FolderRow?
      if (_stmt.step()) {
        val _item: FolderRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          // remoteId, parentId and tailOperationId are the nullable columns of a folder row; the
          // rest are read without a null test.
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpParentId: String?
        if (_stmt.isNull(_columnIndexOfParentId)) {
          _tmpParentId = null
        } else {
          _tmpParentId = _stmt.getText(_columnIndexOfParentId)
        }
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpArchived: Boolean
        // archived and pinned are stored as integers. Any non-zero value reads as true, so 2 gives
        // true just as 1 does.
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpTailOperationId: String?
        if (_stmt.isNull(_columnIndexOfTailOperationId)) {
          _tmpTailOperationId = null
        } else {
          _tmpTailOperationId = _stmt.getText(_columnIndexOfTailOperationId)
        }
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpPosition: Int
        // position is narrowed from 64 bits to Int.
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
        val _tmpVisibleFields: String
        _tmpVisibleFields = _stmt.getText(_columnIndexOfVisibleFields)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // FolderRow takes eleven positional arguments with scope first. The same order is repeated
        // in folders and observeFolders, so all three change with the class.
        _item = FolderRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpName,_tmpParentId,_tmpMetadata,_tmpArchived,_tmpTailOperationId,_tmpPinned,_tmpPosition,_tmpVisibleFields)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every folder, archived ones included, by position.
   */
  public override fun folders(): List<FolderRow> = performBlocking(__db, true, false) {
      // This is a one-shot snapshot; observeFolders runs the same SQL as a Flow.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM folders ORDER BY position")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
      val _columnIndexOfVisibleFields: Int = getColumnIndexOrThrow(_stmt, "visibleFields")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // ORDER BY position is ascending, and folders that share a position come back in no fixed
      // order.
      val _result: MutableList<FolderRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: FolderRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpParentId: String?
        if (_stmt.isNull(_columnIndexOfParentId)) {
          _tmpParentId = null
        } else {
          _tmpParentId = _stmt.getText(_columnIndexOfParentId)
        }
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpArchived: Boolean
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpTailOperationId: String?
        if (_stmt.isNull(_columnIndexOfTailOperationId)) {
          _tmpTailOperationId = null
        } else {
          _tmpTailOperationId = _stmt.getText(_columnIndexOfTailOperationId)
        }
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpPosition: Int
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
        val _tmpVisibleFields: String
        _tmpVisibleFields = _stmt.getText(_columnIndexOfVisibleFields)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = FolderRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpName,_tmpParentId,_tmpMetadata,_tmpArchived,_tmpTailOperationId,_tmpPinned,_tmpPosition,_tmpVisibleFields)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The history entry with this id, or null.
   */
  public override fun history(id: Long): LibraryHistory? = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM library_history WHERE id = ?")
    try {
      var _argIndex: Int = 1
      // The id is bound as an integer to match the Long primary key.
      _stmt.bindLong(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBefore: Int = getColumnIndexOrThrow(_stmt, "before")
      val _columnIndexOfAfter: Int = getColumnIndexOrThrow(_stmt, "after")
      val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
      val _result: LibraryHistory?
      if (_stmt.step()) {
        val _item: LibraryHistory
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpBefore: String
        _tmpBefore = _stmt.getText(_columnIndexOfBefore)
        val _tmpAfter: String
        _tmpAfter = _stmt.getText(_columnIndexOfAfter)
        val _tmpUndone: Boolean
        _tmpUndone = _stmt.getLong(_columnIndexOfUndone).toInt() != 0
        // LibraryHistory carries no scope columns, so unlike most rows here no AccountScope is
        // rebuilt; before and after are read as plain text.
        _item = LibraryHistory(_tmpId,_tmpBefore,_tmpAfter,_tmpUndone)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks the entry as undone or not.
   */
  public override fun historyState(id: Long, undone: Boolean): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE library_history SET undone = ? WHERE id = ?")
    try {
      var _argIndex: Int = 1
      // The Boolean is bound as 1 or 0, the same encoding every reader here decodes with a
      // non-zero test.
      val _tmp_undone: Int = if (undone) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_undone.toLong())
      _argIndex = 2
      // The id is position 2 because its placeholder follows the SET value in the SQL.
      _stmt.bindLong(_argIndex, id)
      // An id with no row updates nothing, and nothing is reported, since the change count is not
      // read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The mapping whose remote id is id, giving the local id it was created under.
   */
  public override fun localMapping(type: String, id: String): IdMapping? = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM id_map WHERE entityType = ? AND remoteId = ? LIMIT 1")
    try {
      var _argIndex: Int = 1
      // type fills placeholder 1 and the remote id fills placeholder 2, matching the order of the
      // WHERE clause.
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // LIMIT 1 has no ORDER BY, so if several local ids of one type share this remote id, which
      // mapping comes back is not fixed.
      val _result: IdMapping?
      if (_stmt.step()) {
        val _item: IdMapping
        val _tmpEntityType: String
        _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
        val _tmpLocalId: String
        _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
        val _tmpRemoteId: String
        _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = IdMapping(_tmpScope,_tmpEntityType,_tmpLocalId,_tmpRemoteId)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The mapping of the local id, giving its remote id.
   */
  public override fun mapping(type: String, id: String): IdMapping? = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM id_map WHERE entityType = ? AND localId = ?")
    try {
      var _argIndex: Int = 1
      // These are the same two bindings as in localMapping, but here the id is matched against
      // localId.
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // Only the first row is stepped to. Any further matches stay unread and are dropped when the
      // statement closes.
      val _result: IdMapping?
      if (_stmt.step()) {
        val _item: IdMapping
        val _tmpEntityType: String
        _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
        val _tmpLocalId: String
        _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
        val _tmpRemoteId: String
        _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = IdMapping(_tmpScope,_tmpEntityType,_tmpLocalId,_tmpRemoteId)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The highest transaction sequence of the note, or null when it has none.
   */
  public override fun maxTransactionSequence(id: String): Long? = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT MAX(sequence) FROM editor_transactions WHERE noteId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // MAX over no matching rows still yields one row holding NULL, so the isNull test, not step,
      // tells an empty log apart. Sequences 4 and 9 give 9; none gives null.
      val _result: Long?
      if (_stmt.step() && !_stmt.isNull(0)) {
        // The value is read at position 0 because the statement selects one unnamed expression.
        _result = _stmt.getLong(0)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The note with this local id, or null.
   */
  public override fun note(id: String): NoteRow? = performBlocking(__db, true, false) {
      // This is a blocking read by primary key, the one-shot form of observeNote.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM notes WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
      val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt, "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: NoteRow?
      if (_stmt.step()) {
        val _item: NoteRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        // Seven columns of a note row take the null test: remoteId, bodyRef, contentHash,
        // folderId, source, icon and tailOperationId. The rest are read directly.
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpContentHash: String?
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
        }
        val _tmpPreview: String
        _tmpPreview = _stmt.getText(_columnIndexOfPreview)
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpFolderId: String?
        if (_stmt.isNull(_columnIndexOfFolderId)) {
          _tmpFolderId = null
        } else {
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
        }
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpIcon: String?
        if (_stmt.isNull(_columnIndexOfIcon)) {
          _tmpIcon = null
        } else {
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
        }
        val _tmpUpdatedAt: Long
        // updatedAt, sequence and acknowledgedSequence stay 64-bit Longs, so no narrowing applies
        // to them.
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpArchived: Boolean
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpAcknowledgedSequence: Long
        _tmpAcknowledgedSequence = _stmt.getLong(_columnIndexOfAcknowledgedSequence)
        val _tmpTailOperationId: String?
        if (_stmt.isNull(_columnIndexOfTailOperationId)) {
          _tmpTailOperationId = null
        } else {
          _tmpTailOperationId = _stmt.getText(_columnIndexOfTailOperationId)
        }
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // NoteRow takes eighteen positional arguments with scope first. This call is repeated in
        // notes, observeNote and observeNotes, and each copy must match the class.
        _item = NoteRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpTitle,_tmpBodyRef,_tmpContentHash,_tmpPreview,_tmpMetadata,_tmpFolderId,_tmpSource,_tmpIcon,_tmpUpdatedAt,_tmpArchived,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpStatus,_tmpPinned)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every note row, archived ones included.
   */
  public override fun notes(): List<NoteRow> = performBlocking(__db, true, false) {
      // There is no WHERE and no ORDER BY, so this returns every note of every scope in whatever
      // order SQLite yields.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM notes")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
      val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt, "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // The whole table is loaded into memory in one list.
      val _result: MutableList<NoteRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: NoteRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpContentHash: String?
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
        }
        val _tmpPreview: String
        _tmpPreview = _stmt.getText(_columnIndexOfPreview)
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpFolderId: String?
        if (_stmt.isNull(_columnIndexOfFolderId)) {
          _tmpFolderId = null
        } else {
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
        }
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpIcon: String?
        if (_stmt.isNull(_columnIndexOfIcon)) {
          _tmpIcon = null
        } else {
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpArchived: Boolean
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpAcknowledgedSequence: Long
        _tmpAcknowledgedSequence = _stmt.getLong(_columnIndexOfAcknowledgedSequence)
        val _tmpTailOperationId: String?
        if (_stmt.isNull(_columnIndexOfTailOperationId)) {
          _tmpTailOperationId = null
        } else {
          _tmpTailOperationId = _stmt.getText(_columnIndexOfTailOperationId)
        }
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = NoteRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpTitle,_tmpBodyRef,_tmpContentHash,_tmpPreview,_tmpMetadata,_tmpFolderId,_tmpSource,_tmpIcon,_tmpUpdatedAt,_tmpArchived,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpStatus,_tmpPinned)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Ids of notes holding versions with a body that the server has not received yet.
   */
  public override fun notesWithLocalVersions(): List<String> = performBlocking(__db, true, false) {
      // A version counts only when remoteId is NULL and bodyRef is present. A version with a
      // remote id, or without a body, is left out.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT DISTINCT noteId FROM editor_versions WHERE remoteId IS NULL AND bodyRef IS NOT NULL")
    try {
      // DISTINCT keeps one id per note, so a note with three unsent versions appears once. The id
      // is read by position, since only noteId is selected.
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_stmt.getText(0))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Open conflicts, emitted again whenever the conflicts table changes.
   */
  public override fun observeConflicts(): Flow<List<NoteConflict>> = createFlow(__db, false,
      arrayOf("conflicts")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM conflicts WHERE resolved = 0")
    // createFlow runs this block when the Flow is collected and again after each write to
    // conflicts. A conflict put with resolved set drops out of the next list.
    try {
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
      val _columnIndexOfLocalBodyRef: Int = getColumnIndexOrThrow(_stmt, "localBodyRef")
      val _columnIndexOfRemoteBodyRef: Int = getColumnIndexOrThrow(_stmt, "remoteBodyRef")
      val _columnIndexOfBaseHash: Int = getColumnIndexOrThrow(_stmt, "baseHash")
      val _columnIndexOfLocalTitle: Int = getColumnIndexOrThrow(_stmt, "localTitle")
      val _columnIndexOfRemoteTitle: Int = getColumnIndexOrThrow(_stmt, "remoteTitle")
      val _columnIndexOfRemoteHash: Int = getColumnIndexOrThrow(_stmt, "remoteHash")
      val _columnIndexOfRemoteMetadata: Int = getColumnIndexOrThrow(_stmt, "remoteMetadata")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // There is no ORDER BY, unlike conflict(), so several open conflicts of one note come in no
      // fixed order.
      val _result: MutableList<NoteConflict> = mutableListOf()
      while (_stmt.step()) {
        val _item: NoteConflict
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpNoteId: String
        _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
        val _tmpLocalBodyRef: String
        _tmpLocalBodyRef = _stmt.getText(_columnIndexOfLocalBodyRef)
        val _tmpRemoteBodyRef: String?
        if (_stmt.isNull(_columnIndexOfRemoteBodyRef)) {
          _tmpRemoteBodyRef = null
        } else {
          _tmpRemoteBodyRef = _stmt.getText(_columnIndexOfRemoteBodyRef)
        }
        val _tmpBaseHash: String?
        if (_stmt.isNull(_columnIndexOfBaseHash)) {
          _tmpBaseHash = null
        } else {
          _tmpBaseHash = _stmt.getText(_columnIndexOfBaseHash)
        }
        val _tmpLocalTitle: String
        _tmpLocalTitle = _stmt.getText(_columnIndexOfLocalTitle)
        val _tmpRemoteTitle: String
        _tmpRemoteTitle = _stmt.getText(_columnIndexOfRemoteTitle)
        val _tmpRemoteHash: String?
        if (_stmt.isNull(_columnIndexOfRemoteHash)) {
          _tmpRemoteHash = null
        } else {
          _tmpRemoteHash = _stmt.getText(_columnIndexOfRemoteHash)
        }
        val _tmpRemoteMetadata: String
        _tmpRemoteMetadata = _stmt.getText(_columnIndexOfRemoteMetadata)
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpResolved: Boolean
        _tmpResolved = _stmt.getLong(_columnIndexOfResolved).toInt() != 0
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = NoteConflict(_tmpScope,_tmpOperationId,_tmpNoteId,_tmpLocalBodyRef,_tmpRemoteBodyRef,_tmpBaseHash,_tmpLocalTitle,_tmpRemoteTitle,_tmpRemoteHash,_tmpRemoteMetadata,_tmpSequence,_tmpKind,_tmpResolved)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every folder by position, emitted again on each folder change.
   */
  public override fun observeFolders(): Flow<List<FolderRow>> = createFlow(__db, false,
      arrayOf("folders")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM folders ORDER BY position")
    // The query re-runs after any write to folders, such as putFolder or deleteFolder, with the
    // same SQL and row reading as folders.
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
      val _columnIndexOfVisibleFields: Int = getColumnIndexOrThrow(_stmt, "visibleFields")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // A fresh list is built on each run, so one emission shares no list with the next.
      val _result: MutableList<FolderRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: FolderRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpParentId: String?
        if (_stmt.isNull(_columnIndexOfParentId)) {
          _tmpParentId = null
        } else {
          _tmpParentId = _stmt.getText(_columnIndexOfParentId)
        }
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpArchived: Boolean
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpTailOperationId: String?
        if (_stmt.isNull(_columnIndexOfTailOperationId)) {
          _tmpTailOperationId = null
        } else {
          _tmpTailOperationId = _stmt.getText(_columnIndexOfTailOperationId)
        }
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpPosition: Int
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
        val _tmpVisibleFields: String
        _tmpVisibleFields = _stmt.getText(_columnIndexOfVisibleFields)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = FolderRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpName,_tmpParentId,_tmpMetadata,_tmpArchived,_tmpTailOperationId,_tmpPinned,_tmpPosition,_tmpVisibleFields)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Whether an entry can be undone or redone, emitted again whenever library_history changes.
   */
  public override fun observeHistoryAvailability(): Flow<LibraryHistoryAvailability> =
      createFlow(__db, false, arrayOf("library_history")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT EXISTS(SELECT 1 FROM library_history WHERE undone = 0) AS canUndo, EXISTS(SELECT 1 FROM library_history WHERE undone = 1) AS canRedo")
    // Every write to library_history, from putHistory, historyState, discardRedo or trimHistory,
    // re-runs this query, so the flags follow undo and redo as they happen.
    try {
      // The indices are fixed because the SQL selects exactly two named expressions in this order;
      // putting canRedo first would swap the flags.
      val _columnIndexOfCanUndo: Int = 0
      val _columnIndexOfCanRedo: Int = 1
      val _result: LibraryHistoryAvailability
      if (_stmt.step()) {
        val _tmpCanUndo: Boolean
        // EXISTS yields 1 or 0. An empty history gives false for both; entries 1 to 3 with only 3
        // undone give canUndo and canRedo both true.
        _tmpCanUndo = _stmt.getLong(_columnIndexOfCanUndo).toInt() != 0
        val _tmpCanRedo: Boolean
        _tmpCanRedo = _stmt.getLong(_columnIndexOfCanRedo).toInt() != 0
        _result = LibraryHistoryAvailability(_tmpCanUndo,_tmpCanRedo)
      } else {
        // Both flags are false here, the same answer an empty history gives.
        _result = LibraryHistoryAvailability(false,false)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The note row, emitted again on each change to notes; null once it is gone.
   */
  public override fun observeNote(id: String): Flow<NoteRow?> = createFlow(__db, false,
      arrayOf("notes")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM notes WHERE id = ?")
    // Invalidation works by table, so a write to any note re-runs this query, not only a write to
    // this id.
    try {
      var _argIndex: Int = 1
      // The id is bound on every run, since each run prepares its own statement from the id
      // captured when the Flow was made.
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
      val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt, "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // Once the row is deleted, the next run finds no row and emits null. A later putNote with
      // the same id makes it emit the row again.
      val _result: NoteRow?
      if (_stmt.step()) {
        val _item: NoteRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpContentHash: String?
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
        }
        val _tmpPreview: String
        _tmpPreview = _stmt.getText(_columnIndexOfPreview)
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpFolderId: String?
        if (_stmt.isNull(_columnIndexOfFolderId)) {
          _tmpFolderId = null
        } else {
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
        }
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpIcon: String?
        if (_stmt.isNull(_columnIndexOfIcon)) {
          _tmpIcon = null
        } else {
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpArchived: Boolean
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpAcknowledgedSequence: Long
        _tmpAcknowledgedSequence = _stmt.getLong(_columnIndexOfAcknowledgedSequence)
        val _tmpTailOperationId: String?
        if (_stmt.isNull(_columnIndexOfTailOperationId)) {
          _tmpTailOperationId = null
        } else {
          _tmpTailOperationId = _stmt.getText(_columnIndexOfTailOperationId)
        }
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = NoteRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpTitle,_tmpBodyRef,_tmpContentHash,_tmpPreview,_tmpMetadata,_tmpFolderId,_tmpSource,_tmpIcon,_tmpUpdatedAt,_tmpArchived,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpStatus,_tmpPinned)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every note row, emitted again on each change to notes.
   */
  public override fun observeNotes(): Flow<List<NoteRow>> = createFlow(__db, false,
      arrayOf("notes")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM notes")
    // This is the Flow form of notes(), with the same SQL and the same reading, re-run after each
    // write to notes.
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
      val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt, "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // There is no ORDER BY, so the order of each emitted list is not fixed.
      val _result: MutableList<NoteRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: NoteRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpContentHash: String?
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
        }
        val _tmpPreview: String
        _tmpPreview = _stmt.getText(_columnIndexOfPreview)
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpFolderId: String?
        if (_stmt.isNull(_columnIndexOfFolderId)) {
          _tmpFolderId = null
        } else {
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
        }
        val _tmpSource: String?
        if (_stmt.isNull(_columnIndexOfSource)) {
          _tmpSource = null
        } else {
          _tmpSource = _stmt.getText(_columnIndexOfSource)
        }
        val _tmpIcon: String?
        if (_stmt.isNull(_columnIndexOfIcon)) {
          _tmpIcon = null
        } else {
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpArchived: Boolean
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpAcknowledgedSequence: Long
        _tmpAcknowledgedSequence = _stmt.getLong(_columnIndexOfAcknowledgedSequence)
        val _tmpTailOperationId: String?
        if (_stmt.isNull(_columnIndexOfTailOperationId)) {
          _tmpTailOperationId = null
        } else {
          _tmpTailOperationId = _stmt.getText(_columnIndexOfTailOperationId)
        }
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = NoteRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpTitle,_tmpBodyRef,_tmpContentHash,_tmpPreview,_tmpMetadata,_tmpFolderId,_tmpSource,_tmpIcon,_tmpUpdatedAt,_tmpArchived,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpStatus,_tmpPinned)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unacknowledged outbox operations by sequence, emitted again on each outbox change.
   */
  public override fun observePending(): Flow<List<OutboxOperation>> = createFlow(__db, false,
      arrayOf("outbox")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM outbox WHERE state != 'acknowledged' ORDER BY sequence")
    // Only writes to the outbox table re-run this query; each emission keeps sequence order.
    try {
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
      val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
      val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfBaseHash: Int = getColumnIndexOrThrow(_stmt, "baseHash")
      val _columnIndexOfDependsOn: Int = getColumnIndexOrThrow(_stmt, "dependsOn")
      val _columnIndexOfSaveSessionId: Int = getColumnIndexOrThrow(_stmt, "saveSessionId")
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
      val _columnIndexOfRetryAt: Int = getColumnIndexOrThrow(_stmt, "retryAt")
      val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
      val _columnIndexOfEnvelopeHash: Int = getColumnIndexOrThrow(_stmt, "envelopeHash")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // state is compared as text. Every state other than 'acknowledged', 'retry_wait' included,
      // stays in the list, and ORDER BY sequence gives ascending order, such as 3, 5, 8.
      val _result: MutableList<OutboxOperation> = mutableListOf()
      while (_stmt.step()) {
        val _item: OutboxOperation
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpEntityType: String
        _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
        val _tmpEntityId: String
        _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
        val _tmpCommand: String
        _tmpCommand = _stmt.getText(_columnIndexOfCommand)
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpPayload: String
        _tmpPayload = _stmt.getText(_columnIndexOfPayload)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpBaseHash: String?
        if (_stmt.isNull(_columnIndexOfBaseHash)) {
          _tmpBaseHash = null
        } else {
          _tmpBaseHash = _stmt.getText(_columnIndexOfBaseHash)
        }
        val _tmpDependsOn: String
        _tmpDependsOn = _stmt.getText(_columnIndexOfDependsOn)
        val _tmpSaveSessionId: String
        _tmpSaveSessionId = _stmt.getText(_columnIndexOfSaveSessionId)
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttempt: Int
        // attempt is narrowed to Int, while retryAt below stays a Long.
        _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
        val _tmpRetryAt: Long
        _tmpRetryAt = _stmt.getLong(_columnIndexOfRetryAt)
        val _tmpEnvelope: String?
        if (_stmt.isNull(_columnIndexOfEnvelope)) {
          // envelope, envelopeHash and lastError, together with bodyRef and baseHash, are the
          // nullable columns of an outbox row.
          _tmpEnvelope = null
        } else {
          _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
        }
        val _tmpEnvelopeHash: String?
        if (_stmt.isNull(_columnIndexOfEnvelopeHash)) {
          _tmpEnvelopeHash = null
        } else {
          _tmpEnvelopeHash = _stmt.getText(_columnIndexOfEnvelopeHash)
        }
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // OutboxOperation takes eighteen positional arguments with scope first. The same call
        // appears in observePendingFor, operation, pending and pendingFor.
        _item = OutboxOperation(_tmpScope,_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpCommand,_tmpSequence,_tmpPayload,_tmpBodyRef,_tmpBaseHash,_tmpDependsOn,_tmpSaveSessionId,_tmpDeviceId,_tmpState,_tmpAttempt,_tmpRetryAt,_tmpEnvelope,_tmpEnvelopeHash,_tmpLastError)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The entity's unacknowledged operations by sequence, emitted again on each outbox change.
   */
  public override fun observePendingFor(id: String): Flow<List<OutboxOperation>> = createFlow(__db, false,
      arrayOf("outbox")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM outbox WHERE entityId = ? AND state != 'acknowledged' ORDER BY sequence")
    // The entity id is captured when the Flow is made, and each re-run binds that same id.
    try {
      var _argIndex: Int = 1
      // The match is on entityId alone. entityType is not part of the filter, so two entity types
      // sharing an id would both match.
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
      val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
      val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfBaseHash: Int = getColumnIndexOrThrow(_stmt, "baseHash")
      val _columnIndexOfDependsOn: Int = getColumnIndexOrThrow(_stmt, "dependsOn")
      val _columnIndexOfSaveSessionId: Int = getColumnIndexOrThrow(_stmt, "saveSessionId")
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
      val _columnIndexOfRetryAt: Int = getColumnIndexOrThrow(_stmt, "retryAt")
      val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
      val _columnIndexOfEnvelopeHash: Int = getColumnIndexOrThrow(_stmt, "envelopeHash")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // Sequence order here covers this entity's operations only.
      val _result: MutableList<OutboxOperation> = mutableListOf()
      while (_stmt.step()) {
        val _item: OutboxOperation
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpEntityType: String
        _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
        val _tmpEntityId: String
        _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
        val _tmpCommand: String
        _tmpCommand = _stmt.getText(_columnIndexOfCommand)
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpPayload: String
        _tmpPayload = _stmt.getText(_columnIndexOfPayload)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpBaseHash: String?
        if (_stmt.isNull(_columnIndexOfBaseHash)) {
          _tmpBaseHash = null
        } else {
          _tmpBaseHash = _stmt.getText(_columnIndexOfBaseHash)
        }
        val _tmpDependsOn: String
        _tmpDependsOn = _stmt.getText(_columnIndexOfDependsOn)
        val _tmpSaveSessionId: String
        _tmpSaveSessionId = _stmt.getText(_columnIndexOfSaveSessionId)
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttempt: Int
        _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
        val _tmpRetryAt: Long
        _tmpRetryAt = _stmt.getLong(_columnIndexOfRetryAt)
        val _tmpEnvelope: String?
        if (_stmt.isNull(_columnIndexOfEnvelope)) {
          _tmpEnvelope = null
        } else {
          _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
        }
        val _tmpEnvelopeHash: String?
        if (_stmt.isNull(_columnIndexOfEnvelopeHash)) {
          _tmpEnvelopeHash = null
        } else {
          _tmpEnvelopeHash = _stmt.getText(_columnIndexOfEnvelopeHash)
        }
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = OutboxOperation(_tmpScope,_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpCommand,_tmpSequence,_tmpPayload,_tmpBodyRef,_tmpBaseHash,_tmpDependsOn,_tmpSaveSessionId,_tmpDeviceId,_tmpState,_tmpAttempt,_tmpRetryAt,_tmpEnvelope,_tmpEnvelopeHash,_tmpLastError)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every named sync value, emitted again on each change.
   */
  public override fun observeSyncState(): Flow<List<SyncState>> = createFlow(__db, false,
      arrayOf("sync_state")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM sync_state")
    // This reads every named value in the table, across scopes, and re-runs on each write to
    // sync_state.
    try {
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // There is no ORDER BY, so the values arrive in no fixed order.
      val _result: MutableList<SyncState> = mutableListOf()
      while (_stmt.step()) {
        val _item: SyncState
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpValue: String
        _tmpValue = _stmt.getText(_columnIndexOfValue)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = SyncState(_tmpScope,_tmpName,_tmpValue)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The note's versions, newest first, emitted again on each version change.
   */
  public override fun observeVersions(id: String): Flow<List<EditorVersion>> = createFlow(__db, false,
      arrayOf("editor_versions")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM editor_versions WHERE noteId = ? ORDER BY createdAt DESC")
    // Only writes to editor_versions re-run this query, so a version written by putVersion or
    // putRemoteVersion shows up in the next list.
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // The list is sorted by createdAt descending, and versions with equal createdAt come in no
      // fixed order.
      val _result: MutableList<EditorVersion> = mutableListOf()
      while (_stmt.step()) {
        val _item: EditorVersion
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpNoteId: String
        _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        // bodyRef and remoteId are the nullable columns of a version; the other text columns are
        // read directly.
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpOrigin: String
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = EditorVersion(_tmpScope,_tmpId,_tmpNoteId,_tmpTitle,_tmpBodyRef,_tmpOrigin,_tmpCreatedAt,_tmpRemoteId,_tmpMetadata)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The outbox operation with this id in any state, or null.
   */
  public override fun operation(id: String): OutboxOperation? = performBlocking(__db, true, false) {
      // There is no state filter, unlike pending, so an acknowledged operation is still found
      // while its row exists.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM outbox WHERE operationId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
      val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
      val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfBaseHash: Int = getColumnIndexOrThrow(_stmt, "baseHash")
      val _columnIndexOfDependsOn: Int = getColumnIndexOrThrow(_stmt, "dependsOn")
      val _columnIndexOfSaveSessionId: Int = getColumnIndexOrThrow(_stmt, "saveSessionId")
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
      val _columnIndexOfRetryAt: Int = getColumnIndexOrThrow(_stmt, "retryAt")
      val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
      val _columnIndexOfEnvelopeHash: Int = getColumnIndexOrThrow(_stmt, "envelopeHash")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // The lookup is keyed by operation id, so at most one row comes back.
      val _result: OutboxOperation?
      if (_stmt.step()) {
        val _item: OutboxOperation
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpEntityType: String
        _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
        val _tmpEntityId: String
        _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
        val _tmpCommand: String
        _tmpCommand = _stmt.getText(_columnIndexOfCommand)
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpPayload: String
        _tmpPayload = _stmt.getText(_columnIndexOfPayload)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpBaseHash: String?
        if (_stmt.isNull(_columnIndexOfBaseHash)) {
          _tmpBaseHash = null
        } else {
          _tmpBaseHash = _stmt.getText(_columnIndexOfBaseHash)
        }
        val _tmpDependsOn: String
        _tmpDependsOn = _stmt.getText(_columnIndexOfDependsOn)
        val _tmpSaveSessionId: String
        _tmpSaveSessionId = _stmt.getText(_columnIndexOfSaveSessionId)
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttempt: Int
        _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
        val _tmpRetryAt: Long
        _tmpRetryAt = _stmt.getLong(_columnIndexOfRetryAt)
        val _tmpEnvelope: String?
        if (_stmt.isNull(_columnIndexOfEnvelope)) {
          _tmpEnvelope = null
        } else {
          _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
        }
        val _tmpEnvelopeHash: String?
        if (_stmt.isNull(_columnIndexOfEnvelopeHash)) {
          _tmpEnvelopeHash = null
        } else {
          _tmpEnvelopeHash = _stmt.getText(_columnIndexOfEnvelopeHash)
        }
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = OutboxOperation(_tmpScope,_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpCommand,_tmpSequence,_tmpPayload,_tmpBodyRef,_tmpBaseHash,_tmpDependsOn,_tmpSaveSessionId,_tmpDeviceId,_tmpState,_tmpAttempt,_tmpRetryAt,_tmpEnvelope,_tmpEnvelopeHash,_tmpLastError)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The parts stored under ref, in part order.
   */
  public override fun parts(ref: String): List<BodyPart> = performBlocking(__db, true, false) {
      // The parts of one ref are read in a single blocking query.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM body_parts WHERE bodyRef = ? ORDER BY partIndex")
    try {
      var _argIndex: Int = 1
      // The ref fills the only placeholder, and the scope columns are not part of the filter.
      _stmt.bindText(_argIndex, ref)
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfPartIndex: Int = getColumnIndexOrThrow(_stmt, "partIndex")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // The list follows partIndex ascending, so parts stored as 2, 0, 1 come back as 0, 1, 2. A
      // ref with no parts gives an empty list.
      val _result: MutableList<BodyPart> = mutableListOf()
      while (_stmt.step()) {
        val _item: BodyPart
        val _tmpBodyRef: String
        _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        val _tmpPartIndex: Int
        // partIndex is narrowed to Int.
        _tmpPartIndex = _stmt.getLong(_columnIndexOfPartIndex).toInt()
        val _tmpText: String
        _tmpText = _stmt.getText(_columnIndexOfText)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = BodyPart(_tmpScope,_tmpBodyRef,_tmpPartIndex,_tmpText)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every outbox operation not yet acknowledged, by sequence.
   */
  public override fun pending(): List<OutboxOperation> = performBlocking(__db, true, false) {
      // This is the one-shot form of observePending, with the same filter and order.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM outbox WHERE state != 'acknowledged' ORDER BY sequence")
    try {
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
      val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
      val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfBaseHash: Int = getColumnIndexOrThrow(_stmt, "baseHash")
      val _columnIndexOfDependsOn: Int = getColumnIndexOrThrow(_stmt, "dependsOn")
      val _columnIndexOfSaveSessionId: Int = getColumnIndexOrThrow(_stmt, "saveSessionId")
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
      val _columnIndexOfRetryAt: Int = getColumnIndexOrThrow(_stmt, "retryAt")
      val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
      val _columnIndexOfEnvelopeHash: Int = getColumnIndexOrThrow(_stmt, "envelopeHash")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // Rows of every entity are gathered into one list in sequence order.
      val _result: MutableList<OutboxOperation> = mutableListOf()
      while (_stmt.step()) {
        val _item: OutboxOperation
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpEntityType: String
        _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
        val _tmpEntityId: String
        _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
        val _tmpCommand: String
        _tmpCommand = _stmt.getText(_columnIndexOfCommand)
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpPayload: String
        _tmpPayload = _stmt.getText(_columnIndexOfPayload)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpBaseHash: String?
        if (_stmt.isNull(_columnIndexOfBaseHash)) {
          _tmpBaseHash = null
        } else {
          _tmpBaseHash = _stmt.getText(_columnIndexOfBaseHash)
        }
        val _tmpDependsOn: String
        _tmpDependsOn = _stmt.getText(_columnIndexOfDependsOn)
        val _tmpSaveSessionId: String
        _tmpSaveSessionId = _stmt.getText(_columnIndexOfSaveSessionId)
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttempt: Int
        _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
        val _tmpRetryAt: Long
        _tmpRetryAt = _stmt.getLong(_columnIndexOfRetryAt)
        val _tmpEnvelope: String?
        if (_stmt.isNull(_columnIndexOfEnvelope)) {
          _tmpEnvelope = null
        } else {
          _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
        }
        val _tmpEnvelopeHash: String?
        if (_stmt.isNull(_columnIndexOfEnvelopeHash)) {
          _tmpEnvelopeHash = null
        } else {
          _tmpEnvelopeHash = _stmt.getText(_columnIndexOfEnvelopeHash)
        }
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = OutboxOperation(_tmpScope,_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpCommand,_tmpSequence,_tmpPayload,_tmpBodyRef,_tmpBaseHash,_tmpDependsOn,_tmpSaveSessionId,_tmpDeviceId,_tmpState,_tmpAttempt,_tmpRetryAt,_tmpEnvelope,_tmpEnvelopeHash,_tmpLastError)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The entity's operations not yet acknowledged, by sequence.
   */
  public override fun pendingFor(id: String): List<OutboxOperation> = performBlocking(__db, true, false) {
      // This is the one-shot form of observePendingFor, with the same entityId-only filter.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM outbox WHERE entityId = ? AND state != 'acknowledged' ORDER BY sequence")
    try {
      var _argIndex: Int = 1
      // The entity id fills the only placeholder.
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
      val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
      val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfBaseHash: Int = getColumnIndexOrThrow(_stmt, "baseHash")
      val _columnIndexOfDependsOn: Int = getColumnIndexOrThrow(_stmt, "dependsOn")
      val _columnIndexOfSaveSessionId: Int = getColumnIndexOrThrow(_stmt, "saveSessionId")
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
      val _columnIndexOfRetryAt: Int = getColumnIndexOrThrow(_stmt, "retryAt")
      val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
      val _columnIndexOfEnvelopeHash: Int = getColumnIndexOrThrow(_stmt, "envelopeHash")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<OutboxOperation> = mutableListOf()
      while (_stmt.step()) {
        val _item: OutboxOperation
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpEntityType: String
        _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
        val _tmpEntityId: String
        _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
        val _tmpCommand: String
        _tmpCommand = _stmt.getText(_columnIndexOfCommand)
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpPayload: String
        _tmpPayload = _stmt.getText(_columnIndexOfPayload)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpBaseHash: String?
        if (_stmt.isNull(_columnIndexOfBaseHash)) {
          _tmpBaseHash = null
        } else {
          _tmpBaseHash = _stmt.getText(_columnIndexOfBaseHash)
        }
        val _tmpDependsOn: String
        _tmpDependsOn = _stmt.getText(_columnIndexOfDependsOn)
        val _tmpSaveSessionId: String
        _tmpSaveSessionId = _stmt.getText(_columnIndexOfSaveSessionId)
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttempt: Int
        _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
        val _tmpRetryAt: Long
        _tmpRetryAt = _stmt.getLong(_columnIndexOfRetryAt)
        val _tmpEnvelope: String?
        if (_stmt.isNull(_columnIndexOfEnvelope)) {
          _tmpEnvelope = null
        } else {
          _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
        }
        val _tmpEnvelopeHash: String?
        if (_stmt.isNull(_columnIndexOfEnvelopeHash)) {
          _tmpEnvelopeHash = null
        } else {
          _tmpEnvelopeHash = _stmt.getText(_columnIndexOfEnvelopeHash)
        }
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = OutboxOperation(_tmpScope,_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpCommand,_tmpSequence,_tmpPayload,_tmpBodyRef,_tmpBaseHash,_tmpDependsOn,_tmpSaveSessionId,_tmpDeviceId,_tmpState,_tmpAttempt,_tmpRetryAt,_tmpEnvelope,_tmpEnvelopeHash,_tmpLastError)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Inserts a new base; a base with the same note and generation makes the insert fail.
   */
  public override fun putBase(row: EditorBase): Unit = performBlocking(__db, false, true) {
      // The adapter throws on an existing key. The exception leaves performBlocking's transaction
      // and reaches the caller, and nothing from this call is kept.
      _connection ->
    __insertAdapterOfEditorBase.insert(_connection, row)
  }

  /**
   * Stores the conflict, replacing the one recorded for the same operation.
   */
  public override fun putConflict(row: NoteConflict): Unit = performBlocking(__db, false, true) {
      // The write transaction wraps the single insert. Replacing means the previous row's values,
      // resolved flag included, are gone.
      _connection ->
    __insertAdapterOfNoteConflict.insert(_connection, row)
  }

  /**
   * Stores the relations in one write transaction.
   */
  public override fun putEditorRelations(rows: List<EditorRelationRow>): Unit = performBlocking(__db, false, true) {
      // The adapter writes the rows one after another in this one transaction, so if any row
      // fails, the rows before it are rolled back too. An empty list writes nothing.
      _connection ->
    __insertAdapterOfEditorRelationRow.insert(_connection, rows)
  }

  /**
   * Stores the tag links in one write transaction.
   */
  public override fun putEditorTagLinks(rows: List<EditorTagLinkRow>): Unit = performBlocking(__db, false, true) {
      // Because the insert replaces on key, a link already stored is rewritten, not duplicated.
      _connection ->
    __insertAdapterOfEditorTagLinkRow.insert(_connection, rows)
  }

  /**
   * Stores the tags in one write transaction.
   */
  public override fun putEditorTags(rows: List<EditorTagRow>): Unit = performBlocking(__db, false, true) {
      // Existing tags not in rows are left as they are; running clearEditorTags first is what
      // makes the stored set equal the list.
      _connection ->
    __insertAdapterOfEditorTagRow.insert(_connection, rows)
  }

  /**
   * Stores the folder, replacing the stored row with the same id.
   */
  public override fun putFolder(row: FolderRow): Unit = performBlocking(__db, false, true) {
      // This writes to folders, so observeFolders re-runs after it commits.
      _connection ->
    __insertAdapterOfFolderRow.insert(_connection, row)
  }

  /**
   * Inserts the entry and returns the id SQLite gave it.
   */
  public override fun putHistory(row: LibraryHistory): Long = performBlocking(__db, false, true) {
      // insertAndReturnId hands back the rowid of the inserted row, which for an integer primary
      // key is the entry's id.
      _connection ->
    val _result: Long = __insertAdapterOfLibraryHistory.insertAndReturnId(_connection, row)
    // undo and redo order entries by this id, and history and historyState find an entry by it.
    _result
  }

  /**
   * Links the bodies, ignoring pairs already stored.
   */
  public override fun putHistoryBodies(rows: List<HistoryBody>): Unit = performBlocking(__db, false, true) {
      // An empty list writes nothing. Links under -1 belong to the clipboard and are cleared by
      // clearClipboardBodies.
      _connection ->
    __insertAdapterOfHistoryBody.insert(_connection, rows)
  }

  /**
   * Stores the mapping, replacing the one of the same local id.
   */
  public override fun putMapping(row: IdMapping): Unit = performBlocking(__db, false, true) {
      // After this, mapping finds the pair by local id and localMapping finds it by remote id.
      _connection ->
    __insertAdapterOfIdMapping.insert(_connection, row)
  }

  /**
   * Stores the note, replacing the stored row with the same id.
   */
  public override fun putNote(row: NoteRow): Unit = performBlocking(__db, false, true) {
      // This writes to notes, so observeNote and observeNotes re-run after commit. The full-text
      // index is written separately through putSearch.
      _connection ->
    __insertAdapterOfNoteRow.insert(_connection, row)
  }

  /**
   * Stores the operation, replacing the stored row with the same operation id.
   */
  public override fun putOperation(row: OutboxOperation): Unit = performBlocking(__db, false, true) {
      // Putting an operation with state 'acknowledged' takes it out of pending, pendingFor and
      // both outbox Flows.
      _connection ->
    __insertAdapterOfOutboxOperation.insert(_connection, row)
  }

  /**
   * Stores the parts; a part already stored under the same ref and index is kept.
   */
  public override fun putParts(rows: List<BodyPart>): Unit = performBlocking(__db, false, true) {
      // Parts already stored are kept as they were, so writing the same ref twice leaves the first
      // text in place.
      _connection ->
    __insertAdapterOfBodyPart.insert(_connection, rows)
  }

  /**
   * Stores the receipt, replacing the one of the same operation.
   */
  public override fun putReceipt(row: OperationReceipt): Unit = performBlocking(__db, false, true) {
      // Only operation_receipts is written; the outbox row of the operation is not changed here.
      _connection ->
    __insertAdapterOfOperationReceipt.insert(_connection, row)
  }

  /**
   * Stores a version known to the server, replacing the cached copy with the same id.
   */
  public override fun putRemoteVersion(row: EditorVersion): Unit = performBlocking(__db, false, true) {
      // Replacing lets a refresh from the server rewrite a cached version with the same id.
      _connection ->
    __insertAdapterOfEditorVersion_1.insert(_connection, row)
  }

  /**
   * Adds the row to the full-text index.
   */
  public override fun putSearch(row: NoteSearchRow): Unit = performBlocking(__db, false, true) {
      // Once indexed, the row is found by search and searchCount through MATCH, and searchTitle
      // can rewrite its title.
      _connection ->
    __insertAdapterOfNoteSearchRow.insert(_connection, row)
  }

  /**
   * Stores the shadow, replacing the earlier one of the same entity.
   */
  public override fun putShadow(row: RemoteShadow): Unit = performBlocking(__db, false, true) {
      // shadow reads back the last shadow written for the same entity type and id.
      _connection ->
    __insertAdapterOfRemoteShadow.insert(_connection, row)
  }

  /**
   * Stores the named value, overwriting the earlier one.
   */
  public override fun putSyncState(row: SyncState): Unit = performBlocking(__db, false, true) {
      // This writes to sync_state, so observeSyncState re-runs. The stored value also counts as a
      // body reference in deleteUnreferencedBodies.
      _connection ->
    __insertAdapterOfSyncState.insert(_connection, row)
  }

  /**
   * Inserts the transaction; a repeated note and sequence makes the insert fail.
   */
  public override fun putTransaction(row: EditorTransaction): Unit = performBlocking(__db, false, true) {
      // Transactions stored here are read back by transactions in sequence order and pruned by
      // deleteCoveredTransactions.
      _connection ->
    __insertAdapterOfEditorTransaction.insert(_connection, row)
  }

  /**
   * Inserts a local version; an existing id makes the insert fail.
   */
  public override fun putVersion(row: EditorVersion): Unit = performBlocking(__db, false, true) {
      // While its remoteId is NULL and it has a body, the version makes notesWithLocalVersions
      // list its note.
      _connection ->
    __insertAdapterOfEditorVersion.insert(_connection, row)
  }

  /**
   * The receipt of the operation, or null.
   */
  public override fun receipt(id: String): OperationReceipt? = performBlocking(__db, true, false) {
      // This is a blocking read keyed by operation id.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM operation_receipts WHERE operationId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: OperationReceipt?
      if (_stmt.step()) {
        val _item: OperationReceipt
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpResult: String
        _tmpResult = _stmt.getText(_columnIndexOfResult)
        // remoteId is read as non-null text, while contentHash may be null.
        val _tmpRemoteId: String
        _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        val _tmpContentHash: String?
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
        }
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpReceivedAt: Long
        _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = OperationReceipt(_tmpScope,_tmpOperationId,_tmpResult,_tmpRemoteId,_tmpContentHash,_tmpSequence,_tmpReceivedAt)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The earliest undone entry, which is the next to redo, or null.
   */
  public override fun redo(): LibraryHistory? = performBlocking(__db, true, false) {
      // This picks the lowest undone id. After entries 1 to 5 with 5 and then 4 undone, redo
      // returns 4 first and then 5, replaying them in their original order.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM library_history WHERE undone = 1 ORDER BY id LIMIT 1")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBefore: Int = getColumnIndexOrThrow(_stmt, "before")
      val _columnIndexOfAfter: Int = getColumnIndexOrThrow(_stmt, "after")
      val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
      // Only the first row is read, so at most one entry comes back.
      val _result: LibraryHistory?
      if (_stmt.step()) {
        val _item: LibraryHistory
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpBefore: String
        _tmpBefore = _stmt.getText(_columnIndexOfBefore)
        val _tmpAfter: String
        _tmpAfter = _stmt.getText(_columnIndexOfAfter)
        val _tmpUndone: Boolean
        _tmpUndone = _stmt.getLong(_columnIndexOfUndone).toInt() != 0
        _item = LibraryHistory(_tmpId,_tmpBefore,_tmpAfter,_tmpUndone)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Full-text matches for the FTS query, each with a short excerpt of the matching text; at most
   * limit rows.
   */
  public override fun search(query: String, limit: Int): List<NoteSearchHit> = performBlocking(__db,
      true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT noteId, snippet(note_search, '', '', '…', -1, 16) AS excerpt FROM note_search WHERE note_search MATCH ? LIMIT ?")
    // snippet takes the table; empty strings as the markers around matched terms, so no markup is
    // added; '…' where text is cut; -1 to let SQLite choose the column; and 16 as the number of
    // tokens in the excerpt.
    try {
      var _argIndex: Int = 1
      // The query goes to MATCH, so full-text query syntax applies, and a malformed query makes
      // the step raise an error instead of returning no rows.
      _stmt.bindText(_argIndex, query)
      _argIndex = 2
      // LIMIT caps the rows after matching. With no ORDER BY, which rows fall within the limit is
      // not fixed, and a limit of 0 gives an empty list.
      _stmt.bindLong(_argIndex, limit.toLong())
      // The columns are read by position because the SQL selects exactly noteId and then excerpt.
      val _columnIndexOfNoteId: Int = 0
      val _columnIndexOfExcerpt: Int = 1
      val _result: MutableList<NoteSearchHit> = mutableListOf()
      // One hit is made per matching row, so a note with several index rows can appear more than
      // once.
      while (_stmt.step()) {
        val _item: NoteSearchHit
        val _tmpNoteId: String
        _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
        val _tmpExcerpt: String
        _tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
        _item = NoteSearchHit(_tmpNoteId,_tmpExcerpt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Number of full-text rows matching the same query that search takes.
   */
  public override fun searchCount(query: String): Int = performBlocking(__db, true, false) {
      // This counts matching rows, not notes, and applies no limit, so it can exceed what search
      // returns for a small limit.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM note_search WHERE note_search MATCH ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, query)
      val _result: Int
      if (_stmt.step()) {
        // The count is narrowed to Int like the other counts.
        _result = _stmt.getLong(0).toInt()
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Rewrites the indexed title of the note and returns how many rows changed; 0 when the note is
   * not indexed.
   */
  public override fun searchTitle(id: String, title: String): Int = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE note_search SET title = ? WHERE noteId = ?")
    try {
      var _argIndex: Int = 1
      // The title fills placeholder 1 because SET comes before WHERE in the SQL.
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      // Every index row of the note is rewritten, so a note with two rows returns 2.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * The remote shadow of the entity, or null.
   */
  public override fun shadow(type: String, id: String): RemoteShadow? = performBlocking(__db, true, false) {
      // The lookup is keyed by entity type and id together, so the same id under two types gives
      // two separate shadows.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM remote_shadow WHERE entityType = ? AND id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // metadata is read directly, while contentHash and bodyRef may be null.
      val _result: RemoteShadow?
      if (_stmt.step()) {
        val _item: RemoteShadow
        val _tmpEntityType: String
        _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpContentHash: String?
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
        }
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpArchived: Boolean
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = RemoteShadow(_tmpScope,_tmpEntityType,_tmpId,_tmpMetadata,_tmpContentHash,_tmpBodyRef,_tmpArchived)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The named sync value, or null.
   */
  public override fun syncState(name: String): SyncState? = performBlocking(__db, true, false) {
      // This is a blocking read by name, so at most one value comes back.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM sync_state WHERE name = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // The name and value are rebuilt with their scope in SyncState's constructor order.
      val _result: SyncState?
      if (_stmt.step()) {
        val _item: SyncState
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpValue: String
        _tmpValue = _stmt.getText(_columnIndexOfValue)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = SyncState(_tmpScope,_tmpName,_tmpValue)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sync values whose name starts with prefix.
   */
  public override fun syncStates(prefix: String): List<SyncState> = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM sync_state WHERE name LIKE ? || '%'")
    try {
      var _argIndex: Int = 1
      // The prefix is joined to '%' inside SQL, so LIKE rules apply: % and _ in the prefix act as
      // wildcards, and SQLite's LIKE ignores ASCII case by default, so "draft:" also matches
      // "DRAFT:x".
      _stmt.bindText(_argIndex, prefix)
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<SyncState> = mutableListOf()
      while (_stmt.step()) {
        val _item: SyncState
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpValue: String
        _tmpValue = _stmt.getText(_columnIndexOfValue)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = SyncState(_tmpScope,_tmpName,_tmpValue)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sync values whose name starts with prefix and whose value equals value.
   */
  public override fun syncStatesWithValue(prefix: String, value: String): List<SyncState> = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM sync_state WHERE name LIKE ? || '%' AND value = ?")
    try {
      var _argIndex: Int = 1
      // The prefix follows the same LIKE rules as in syncStates.
      _stmt.bindText(_argIndex, prefix)
      _argIndex = 2
      // The value, by contrast, is compared exactly with =.
      _stmt.bindText(_argIndex, value)
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<SyncState> = mutableListOf()
      while (_stmt.step()) {
        val _item: SyncState
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpValue: String
        _tmpValue = _stmt.getText(_columnIndexOfValue)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = SyncState(_tmpScope,_tmpName,_tmpValue)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Number of transactions recorded for the note.
   */
  public override fun transactionCount(id: String): Int = performBlocking(__db, true, false) {
      // Transactions are counted inside SQLite, so no rows are loaded.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM editor_transactions WHERE noteId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _result: Int
      // COUNT always yields one row, which gives 0 for a note with no transactions.
      if (_stmt.step()) {
        _result = _stmt.getLong(0).toInt()
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The note's transactions in sequence order.
   */
  public override fun transactions(id: String): List<EditorTransaction> = performBlocking(__db, true, false) {
      // The list runs from the lowest sequence to the highest, such as 2, 5, 9.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM editor_transactions WHERE noteId = ? ORDER BY sequence")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfFormatVersion: Int = getColumnIndexOrThrow(_stmt, "formatVersion")
      val _columnIndexOfEngineGeneration: Int = getColumnIndexOrThrow(_stmt, "engineGeneration")
      val _columnIndexOfEngineSeq: Int = getColumnIndexOrThrow(_stmt, "engineSeq")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<EditorTransaction> = mutableListOf()
      while (_stmt.step()) {
        val _item: EditorTransaction
        val _tmpNoteId: String
        _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpGeneration: Long
        _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
        val _tmpBodyRef: String
        _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpFormatVersion: Int
        _tmpFormatVersion = _stmt.getLong(_columnIndexOfFormatVersion).toInt()
        val _tmpEngineGeneration: String?
        if (_stmt.isNull(_columnIndexOfEngineGeneration)) {
          _tmpEngineGeneration = null
        } else {
          _tmpEngineGeneration = _stmt.getText(_columnIndexOfEngineGeneration)
        }
        // engineSeq is a nullable Long, so SQL NULL becomes null instead of the 0 that getLong
        // alone would give.
        val _tmpEngineSeq: Long?
        if (_stmt.isNull(_columnIndexOfEngineSeq)) {
          _tmpEngineSeq = null
        } else {
          _tmpEngineSeq = _stmt.getLong(_columnIndexOfEngineSeq)
        }
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // EditorTransaction takes ten positional arguments with scope first.
        _item = EditorTransaction(_tmpScope,_tmpNoteId,_tmpSequence,_tmpGeneration,_tmpBodyRef,_tmpTitle,_tmpOperationId,_tmpFormatVersion,_tmpEngineGeneration,_tmpEngineSeq)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps the newest keep history entries and deletes the rest.
   */
  public override fun trimHistory(keep: Int): Unit = performBlocking(__db, false, true) {
      // The subquery picks the ids to keep, and everything outside it is deleted.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM library_history WHERE id NOT IN (SELECT id FROM library_history ORDER BY id DESC LIMIT ?)")
    try {
      var _argIndex: Int = 1
      // keep bounds the subquery. Entries 1 to 10 with keep 3 leave 8, 9 and 10 and delete 7 rows.
      // keep 0 empties the subquery and deletes every entry, while a negative keep means no limit
      // to SQLite and deletes nothing.
      _stmt.bindLong(_argIndex, keep.toLong())
      // Only library_history is touched, and undone entries among the newest keep are kept too.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The latest entry not undone, which is the next to undo, or null.
   */
  public override fun undo(): LibraryHistory? = performBlocking(__db, true, false) {
      // This picks the highest id not undone, so entries 1 to 5 with 5 undone give 4.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM library_history WHERE undone = 0 ORDER BY id DESC LIMIT 1")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBefore: Int = getColumnIndexOrThrow(_stmt, "before")
      val _columnIndexOfAfter: Int = getColumnIndexOrThrow(_stmt, "after")
      val _columnIndexOfUndone: Int = getColumnIndexOrThrow(_stmt, "undone")
      // Only the first row is read, so at most one entry comes back.
      val _result: LibraryHistory?
      if (_stmt.step()) {
        val _item: LibraryHistory
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpBefore: String
        _tmpBefore = _stmt.getText(_columnIndexOfBefore)
        val _tmpAfter: String
        _tmpAfter = _stmt.getText(_columnIndexOfAfter)
        val _tmpUndone: Boolean
        _tmpUndone = _stmt.getLong(_columnIndexOfUndone).toInt() != 0
        _item = LibraryHistory(_tmpId,_tmpBefore,_tmpAfter,_tmpUndone)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Rewrites the stored base with the same scope, note and generation.
   */
  public override fun updateBase(row: EditorBase): Unit = performBlocking(__db, false, true) {
      // Matching uses the key of the row passed in. If no stored base matches, nothing changes and
      // no error is raised.
      _connection ->
    __updateAdapterOfEditorBase.handle(_connection, row)
  }

  /**
   * The version with this id, or null.
   */
  public override fun version(id: String): EditorVersion? = performBlocking(__db, true, false) {
      // This is a blocking read by version id, so at most one row comes back.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM editor_versions WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // bodyRef and remoteId take the null test, as in the other version readers.
      val _result: EditorVersion?
      if (_stmt.step()) {
        val _item: EditorVersion
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpNoteId: String
        _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpOrigin: String
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = EditorVersion(_tmpScope,_tmpId,_tmpNoteId,_tmpTitle,_tmpBodyRef,_tmpOrigin,_tmpCreatedAt,_tmpRemoteId,_tmpMetadata)
        _result = _item
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The note's versions, newest first.
   */
  public override fun versions(id: String): List<EditorVersion> = performBlocking(__db, true, false) {
      // This is the one-shot form of observeVersions, with the same filter and order.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM editor_versions WHERE noteId = ? ORDER BY createdAt DESC")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<EditorVersion> = mutableListOf()
      while (_stmt.step()) {
        val _item: EditorVersion
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpNoteId: String
        _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpBodyRef: String?
        if (_stmt.isNull(_columnIndexOfBodyRef)) {
          _tmpBodyRef = null
        } else {
          _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        }
        val _tmpOrigin: String
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpMetadata: String
        _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item = EditorVersion(_tmpScope,_tmpId,_tmpNoteId,_tmpTitle,_tmpBodyRef,_tmpOrigin,_tmpCreatedAt,_tmpRemoteId,_tmpMetadata)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Makes operations that wait only because the device was offline due now; returns how many.
   */
  public override fun wakeOffline(): Int = performBlocking(__db, false, true) {
      // The update runs in a write transaction, and its change count is taken right after it.
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE outbox SET retryAt = 0 WHERE state = 'retry_wait' AND lastError = 'offline'")
    try {
      // Both tests compare exact text, so a row counts only when its state is 'retry_wait' and its
      // lastError is 'offline'; other states and errors keep their retryAt.
      _stmt.step()
      // SQLite counts every row the UPDATE matched, so an operation whose retryAt was already 0
      // still adds to the result.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Holds the converter list on the class rather than on instances.
   */
  public companion object {
    /**
     * Empty because every field maps straight to text or an integer, so no type converter classes
     * are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
