/*
 * Stores and reads the assistant's preferences, threads, messages, operations and text parts in a
 * Room database using plain SQLite statements. Each write method passes one entity, or a list of
 * parts, to a per-table insert adapter that binds fields to positional parameters inside a
 * blocking write transaction. Existing rows are replaced, except for parts, where a conflicting
 * row is skipped. Read methods either run once on the calling thread through performBlocking or
 * return a Flow from createFlow that re-runs its query whenever a write invalidates the named
 * table. Rows are mapped by column name, 0/1 integers become Booleans, and SQL NULL becomes Kotlin
 * null only for the optional fields.
 */
package com.alrerix.android.assistant

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements AssistantDao on top of a single RoomDatabase. It keeps no state beyond the database
 * handle and five insert adapters, so all methods can be called in any order. Writes and one-shot
 * reads block the calling thread until the statement finishes.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class AssistantDao_Impl(
  private val __db: RoomDatabase,
) : AssistantDao {
  /**
   * Writes AssistantPreference rows. It is shared by every preference(row) call and reused across
   * transactions.
   */
  private val __insertAdapterOfAssistantPreference: EntityInsertAdapter<AssistantPreference> =
      object : EntityInsertAdapter<AssistantPreference>() {
        // Under INSERT OR REPLACE, a row that collides with an existing row on a uniqueness
        // constraint first deletes the old row, so a second write for the same key leaves only the
        // newest values.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `preferences` (`name`,`value`,`shadow`) VALUES (?,?,?)"

        // Parameter indexes start at 1 and must follow the column order in createQuery. Adding or
        // reordering a column requires changing both places together.
        protected override fun bind(statement: SQLiteStatement, entity: AssistantPreference) {
          statement.bindText(1, entity.name)
          statement.bindText(2, entity.value)
          // Shadow is optional. A null value is stored as SQL NULL rather than as text, which lets
          // preference(name) tell "absent" apart from any string value.
          val _tmpShadow: String? = entity.shadow
          if (_tmpShadow == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpShadow)
          }
        }
      }

  /**
   * Writes AssistantThread rows with all sixteen columns. The same column order is relied on by
   * the readers further down, which rebuild the object positionally.
   */
  private val __insertAdapterOfAssistantThread: EntityInsertAdapter<AssistantThread> =
      object : EntityInsertAdapter<AssistantThread>() {
        // There are sixteen placeholders, one per column, and the bind method below fills indexes
        // 1 through 16 in exactly this order.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `threads` (`id`,`remoteId`,`title`,`noteId`,`engine`,`permission`,`draft`,`draftRef`,`chips`,`chipsRef`,`archived`,`revision`,`updatedAt`,`summary`,`summaryThrough`,`settings`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Non-null String and Long fields are bound directly. The four optional references
        // (remoteId, noteId, draftRef, chipsRef) each branch to bindNull when they are absent.
        protected override fun bind(statement: SQLiteStatement, entity: AssistantThread) {
          statement.bindText(1, entity.id)
          // A thread without a remote id keeps SQL NULL here. Readers map that back to null
          // instead of an empty string.
          val _tmpRemoteId: String? = entity.remoteId
          if (_tmpRemoteId == null) {
            statement.bindNull(2)
          } else {
            statement.bindText(2, _tmpRemoteId)
          }
          statement.bindText(3, entity.title)
          val _tmpNoteId: String? = entity.noteId
          if (_tmpNoteId == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpNoteId)
          }
          statement.bindText(5, entity.engine)
          statement.bindText(6, entity.permission)
          statement.bindText(7, entity.draft)
          val _tmpDraftRef: String? = entity.draftRef
          if (_tmpDraftRef == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpDraftRef)
          }
          statement.bindText(9, entity.chips)
          val _tmpChipsRef: String? = entity.chipsRef
          if (_tmpChipsRef == null) {
            statement.bindNull(10)
          } else {
            statement.bindText(10, _tmpChipsRef)
          }
          // Booleans are stored as integers. For example, archived = true binds 1 and false binds
          // 0, and readers treat any non-zero value as true.
          val _tmp: Int = if (entity.archived) 1 else 0
          statement.bindLong(11, _tmp.toLong())
          // Revision, updatedAt and summaryThrough are Long fields bound as 64-bit integers
          // without conversion. updatedAt is the sort key used by observeThreads and threads().
          statement.bindLong(12, entity.revision)
          statement.bindLong(13, entity.updatedAt)
          statement.bindText(14, entity.summary)
          statement.bindLong(15, entity.summaryThrough)
          statement.bindText(16, entity.settings)
        }
      }

  /**
   * Writes AssistantMessage rows. Every column except the deleted flag is bound as non-null text
   * or as an integer.
   */
  private val __insertAdapterOfAssistantMessage: EntityInsertAdapter<AssistantMessage> =
      object : EntityInsertAdapter<AssistantMessage>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `messages` (`id`,`threadId`,`role`,`textRef`,`sequence`,`operationId`,`metadata`,`deleted`) VALUES (?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: AssistantMessage) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.threadId)
          statement.bindText(3, entity.role)
          // textRef is always bound as text. The message body itself is not in this row, and
          // parts(ref) is the reader for rows in the parts table keyed by a ref string.
          statement.bindText(4, entity.textRef)
          // sequence is the ordering key for observeMessages and messages(id), so callers control
          // message order solely through this value.
          statement.bindLong(5, entity.sequence)
          statement.bindText(6, entity.operationId)
          statement.bindText(7, entity.metadata)
          // A deleted message is kept as a row with this flag set to 1. The readers here do not
          // filter on it, so flagged rows still appear in every message list.
          val _tmp: Int = if (entity.deleted) 1 else 0
          statement.bindLong(8, _tmp.toLong())
        }
      }

  /**
   * Writes AssistantOperation rows. resultRef and error are the only optional columns.
   */
  private val __insertAdapterOfAssistantOperation: EntityInsertAdapter<AssistantOperation> =
      object : EntityInsertAdapter<AssistantOperation>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `operations` (`id`,`threadId`,`kind`,`payloadRef`,`state`,`step`,`resultRef`,`error`) VALUES (?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: AssistantOperation) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.threadId)
          statement.bindText(3, entity.kind)
          statement.bindText(4, entity.payloadRef)
          statement.bindText(5, entity.state)
          // step is an Int in the entity and is widened to Long for binding. Readers narrow it
          // back with toInt().
          statement.bindLong(6, entity.step.toLong())
          // resultRef and error each store SQL NULL when absent, which the readers turn back into
          // Kotlin null.
          val _tmpResultRef: String? = entity.resultRef
          if (_tmpResultRef == null) {
            statement.bindNull(7)
          } else {
            statement.bindText(7, _tmpResultRef)
          }
          val _tmpError: String? = entity.error
          if (_tmpError == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpError)
          }
        }
      }

  /**
   * Writes AssistantPart rows. Unlike the other adapters, it uses INSERT OR IGNORE.
   */
  private val __insertAdapterOfAssistantPart: EntityInsertAdapter<AssistantPart> =
      object : EntityInsertAdapter<AssistantPart>() {
        // Under INSERT OR IGNORE, a row that violates a uniqueness constraint is skipped without
        // an error. The stored text stays as first written, and resending the same parts leaves
        // the table unchanged.
        protected override fun createQuery(): String =
            "INSERT OR IGNORE INTO `parts` (`ref`,`partIndex`,`text`) VALUES (?,?,?)"

        // ref and text are bound as text, and partIndex is widened from Int to Long.
        protected override fun bind(statement: SQLiteStatement, entity: AssistantPart) {
          statement.bindText(1, entity.ref)
          statement.bindLong(2, entity.partIndex.toLong())
          statement.bindText(3, entity.text)
        }
      }

  /**
   * The flags passed to performBlocking are isReadOnly = false and inTransaction = true, so the
   * single insert runs in a write transaction and is visible to other readers only once it
   * commits. A failing insert throws to the caller.
   */
  public override fun preference(row: AssistantPreference): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfAssistantPreference.insert(_connection, row)
  }

  /**
   * Upserts one thread in its own write transaction. Committing invalidates the threads table,
   * which makes observeThreads emit a fresh list.
   */
  public override fun thread(row: AssistantThread): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfAssistantThread.insert(_connection, row)
  }

  /**
   * Upserts one message in its own write transaction, which triggers a new emission from
   * observeMessages.
   */
  public override fun message(row: AssistantMessage): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfAssistantMessage.insert(_connection, row)
  }

  /**
   * Upserts one operation in its own write transaction, which triggers a new emission from
   * observeOperations.
   */
  public override fun operation(row: AssistantOperation): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfAssistantOperation.insert(_connection, row)
  }

  /**
   * Inserts the whole list inside one transaction. An exception from any row rolls back the rows
   * already inserted, while rows skipped by OR IGNORE do not count as failures. An empty list runs
   * no insert.
   */
  public override fun parts(rows: List<AssistantPart>): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfAssistantPart.insert(_connection, rows)
  }

  /**
   * Looks up a single preference by name as a read-only, non-transactional blocking query. It
   * returns null when no row matches.
   */
  public override fun preference(name: String): AssistantPreference? {
    val _sql: String = "SELECT * FROM preferences WHERE name = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The name is bound as a parameter rather than concatenated into the SQL, so quotes in it
        // cannot change the statement.
        _stmt.bindText(_argIndex, name)
        // Columns are found by name, not position, because SELECT * returns the table's own column
        // order. A missing column throws here before any row is read.
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfShadow: Int = getColumnIndexOrThrow(_stmt, "shadow")
        val _result: AssistantPreference?
        if (_stmt.step()) {
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpShadow: String?
          if (_stmt.isNull(_columnIndexOfShadow)) {
            _tmpShadow = null
          } else {
            _tmpShadow = _stmt.getText(_columnIndexOfShadow)
          }
          _result = AssistantPreference(_tmpName,_tmpValue,_tmpShadow)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a cold Flow. On collection it runs the query, then runs it again and emits a new list
   * each time a write commits to the threads table. No other table triggers a re-query.
   */
  public override fun observeThreads(): Flow<List<AssistantThread>> {
    // Newest updatedAt comes first. Threads with equal updatedAt values have no defined relative
    // order.
    val _sql: String = "SELECT * FROM threads ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("threads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfEngine: Int = getColumnIndexOrThrow(_stmt, "engine")
        val _columnIndexOfPermission: Int = getColumnIndexOrThrow(_stmt, "permission")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _columnIndexOfDraftRef: Int = getColumnIndexOrThrow(_stmt, "draftRef")
        val _columnIndexOfChips: Int = getColumnIndexOrThrow(_stmt, "chips")
        val _columnIndexOfChipsRef: Int = getColumnIndexOrThrow(_stmt, "chipsRef")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSummaryThrough: Int = getColumnIndexOrThrow(_stmt, "summaryThrough")
        val _columnIndexOfSettings: Int = getColumnIndexOrThrow(_stmt, "settings")
        // An empty table yields an empty list, never null.
        val _result: MutableList<AssistantThread> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssistantThread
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
          val _tmpNoteId: String?
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          }
          val _tmpEngine: String
          _tmpEngine = _stmt.getText(_columnIndexOfEngine)
          val _tmpPermission: String
          _tmpPermission = _stmt.getText(_columnIndexOfPermission)
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          val _tmpDraftRef: String?
          if (_stmt.isNull(_columnIndexOfDraftRef)) {
            _tmpDraftRef = null
          } else {
            _tmpDraftRef = _stmt.getText(_columnIndexOfDraftRef)
          }
          val _tmpChips: String
          _tmpChips = _stmt.getText(_columnIndexOfChips)
          val _tmpChipsRef: String?
          if (_stmt.isNull(_columnIndexOfChipsRef)) {
            _tmpChipsRef = null
          } else {
            _tmpChipsRef = _stmt.getText(_columnIndexOfChipsRef)
          }
          // Any non-zero integer maps to true. For example, a stored 2 reads as archived, and only
          // 0 reads as not archived.
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSummaryThrough: Long
          _tmpSummaryThrough = _stmt.getLong(_columnIndexOfSummaryThrough)
          val _tmpSettings: String
          _tmpSettings = _stmt.getText(_columnIndexOfSettings)
          // The constructor arguments are positional, so their order must match AssistantThread's
          // declaration. Swapping two String fields would compile but silently mix up the values.
          _item = AssistantThread(_tmpId,_tmpRemoteId,_tmpTitle,_tmpNoteId,_tmpEngine,_tmpPermission,_tmpDraft,_tmpDraftRef,_tmpChips,_tmpChipsRef,_tmpArchived,_tmpRevision,_tmpUpdatedAt,_tmpSummary,_tmpSummaryThrough,_tmpSettings)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every message in the table across all threads, ordered by sequence ascending and
   * including rows flagged deleted. It re-queries after each write to the messages table.
   */
  public override fun observeMessages(): Flow<List<AssistantMessage>> {
    val _sql: String = "SELECT * FROM messages ORDER BY sequence"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTextRef: Int = getColumnIndexOrThrow(_stmt, "textRef")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<AssistantMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssistantMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTextRef: String
          _tmpTextRef = _stmt.getText(_columnIndexOfTextRef)
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // The deleted flag is decoded like archived: 0 is false and any other value is true.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = AssistantMessage(_tmpId,_tmpThreadId,_tmpRole,_tmpTextRef,_tmpSequence,_tmpOperationId,_tmpMetadata,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits operations in rowid order, which is normally insertion order. A write through
   * operation(row) that replaces an existing row deletes it and inserts a new one, so the replaced
   * operation normally moves after rows that were not replaced.
   */
  public override fun observeOperations(): Flow<List<AssistantOperation>> {
    val _sql: String = "SELECT * FROM operations ORDER BY rowid"
    return createFlow(__db, false, arrayOf("operations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadRef: Int = getColumnIndexOrThrow(_stmt, "payloadRef")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfStep: Int = getColumnIndexOrThrow(_stmt, "step")
        val _columnIndexOfResultRef: Int = getColumnIndexOrThrow(_stmt, "resultRef")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<AssistantOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssistantOperation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadRef: String
          _tmpPayloadRef = _stmt.getText(_columnIndexOfPayloadRef)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpStep: Int
          // The column is read as Long and narrowed to Int. Values outside Int range wrap, for
          // example 4294967297 reads back as 1.
          _tmpStep = _stmt.getLong(_columnIndexOfStep).toInt()
          val _tmpResultRef: String?
          if (_stmt.isNull(_columnIndexOfResultRef)) {
            _tmpResultRef = null
          } else {
            _tmpResultRef = _stmt.getText(_columnIndexOfResultRef)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = AssistantOperation(_tmpId,_tmpThreadId,_tmpKind,_tmpPayloadRef,_tmpState,_tmpStep,_tmpResultRef,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes a one-time blocking snapshot, using the same query and mapping as observeThreads but
   * returning a List instead of a Flow.
   */
  public override fun threads(): List<AssistantThread> {
    val _sql: String = "SELECT * FROM threads ORDER BY updatedAt DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfEngine: Int = getColumnIndexOrThrow(_stmt, "engine")
        val _columnIndexOfPermission: Int = getColumnIndexOrThrow(_stmt, "permission")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _columnIndexOfDraftRef: Int = getColumnIndexOrThrow(_stmt, "draftRef")
        val _columnIndexOfChips: Int = getColumnIndexOrThrow(_stmt, "chips")
        val _columnIndexOfChipsRef: Int = getColumnIndexOrThrow(_stmt, "chipsRef")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSummaryThrough: Int = getColumnIndexOrThrow(_stmt, "summaryThrough")
        val _columnIndexOfSettings: Int = getColumnIndexOrThrow(_stmt, "settings")
        val _result: MutableList<AssistantThread> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssistantThread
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
          val _tmpNoteId: String?
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          }
          val _tmpEngine: String
          _tmpEngine = _stmt.getText(_columnIndexOfEngine)
          val _tmpPermission: String
          _tmpPermission = _stmt.getText(_columnIndexOfPermission)
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          val _tmpDraftRef: String?
          if (_stmt.isNull(_columnIndexOfDraftRef)) {
            _tmpDraftRef = null
          } else {
            _tmpDraftRef = _stmt.getText(_columnIndexOfDraftRef)
          }
          val _tmpChips: String
          _tmpChips = _stmt.getText(_columnIndexOfChips)
          val _tmpChipsRef: String?
          if (_stmt.isNull(_columnIndexOfChipsRef)) {
            _tmpChipsRef = null
          } else {
            _tmpChipsRef = _stmt.getText(_columnIndexOfChipsRef)
          }
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSummaryThrough: Long
          _tmpSummaryThrough = _stmt.getLong(_columnIndexOfSummaryThrough)
          val _tmpSettings: String
          _tmpSettings = _stmt.getText(_columnIndexOfSettings)
          _item = AssistantThread(_tmpId,_tmpRemoteId,_tmpTitle,_tmpNoteId,_tmpEngine,_tmpPermission,_tmpDraft,_tmpDraftRef,_tmpChips,_tmpChipsRef,_tmpArchived,_tmpRevision,_tmpUpdatedAt,_tmpSummary,_tmpSummaryThrough,_tmpSettings)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one thread by id and returns null when it is absent. The row mapping is the same as in
   * threads(), so a thread field change must be made in all three thread readers.
   */
  public override fun thread(id: String): AssistantThread? {
    val _sql: String = "SELECT * FROM threads WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfEngine: Int = getColumnIndexOrThrow(_stmt, "engine")
        val _columnIndexOfPermission: Int = getColumnIndexOrThrow(_stmt, "permission")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _columnIndexOfDraftRef: Int = getColumnIndexOrThrow(_stmt, "draftRef")
        val _columnIndexOfChips: Int = getColumnIndexOrThrow(_stmt, "chips")
        val _columnIndexOfChipsRef: Int = getColumnIndexOrThrow(_stmt, "chipsRef")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSummaryThrough: Int = getColumnIndexOrThrow(_stmt, "summaryThrough")
        val _columnIndexOfSettings: Int = getColumnIndexOrThrow(_stmt, "settings")
        val _result: AssistantThread?
        if (_stmt.step()) {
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
          val _tmpNoteId: String?
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          }
          val _tmpEngine: String
          _tmpEngine = _stmt.getText(_columnIndexOfEngine)
          val _tmpPermission: String
          _tmpPermission = _stmt.getText(_columnIndexOfPermission)
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          val _tmpDraftRef: String?
          if (_stmt.isNull(_columnIndexOfDraftRef)) {
            _tmpDraftRef = null
          } else {
            _tmpDraftRef = _stmt.getText(_columnIndexOfDraftRef)
          }
          val _tmpChips: String
          _tmpChips = _stmt.getText(_columnIndexOfChips)
          val _tmpChipsRef: String?
          if (_stmt.isNull(_columnIndexOfChipsRef)) {
            _tmpChipsRef = null
          } else {
            _tmpChipsRef = _stmt.getText(_columnIndexOfChipsRef)
          }
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSummaryThrough: Long
          _tmpSummaryThrough = _stmt.getLong(_columnIndexOfSummaryThrough)
          val _tmpSettings: String
          _tmpSettings = _stmt.getText(_columnIndexOfSettings)
          _result = AssistantThread(_tmpId,_tmpRemoteId,_tmpTitle,_tmpNoteId,_tmpEngine,_tmpPermission,_tmpDraft,_tmpDraftRef,_tmpChips,_tmpChipsRef,_tmpArchived,_tmpRevision,_tmpUpdatedAt,_tmpSummary,_tmpSummaryThrough,_tmpSettings)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The parameter is a thread id, matched against messages.threadId rather than messages.id. The
   * method returns that thread's messages in sequence order, or an empty list.
   */
  public override fun messages(id: String): List<AssistantMessage> {
    val _sql: String = "SELECT * FROM messages WHERE threadId = ? ORDER BY sequence"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTextRef: Int = getColumnIndexOrThrow(_stmt, "textRef")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<AssistantMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssistantMessage
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTextRef: String
          _tmpTextRef = _stmt.getText(_columnIndexOfTextRef)
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = AssistantMessage(_tmpId,_tmpThreadId,_tmpRole,_tmpTextRef,_tmpSequence,_tmpOperationId,_tmpMetadata,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one message by its own id. It returns null when absent and also returns rows flagged
   * deleted.
   */
  public override fun message(id: String): AssistantMessage? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTextRef: Int = getColumnIndexOrThrow(_stmt, "textRef")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: AssistantMessage?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTextRef: String
          _tmpTextRef = _stmt.getText(_columnIndexOfTextRef)
          val _tmpSequence: Long
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _result = AssistantMessage(_tmpId,_tmpThreadId,_tmpRole,_tmpTextRef,_tmpSequence,_tmpOperationId,_tmpMetadata,_tmpDeleted)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes a one-time snapshot of all operations in rowid order, matching observeOperations.
   */
  public override fun operations(): List<AssistantOperation> {
    val _sql: String = "SELECT * FROM operations ORDER BY rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadRef: Int = getColumnIndexOrThrow(_stmt, "payloadRef")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfStep: Int = getColumnIndexOrThrow(_stmt, "step")
        val _columnIndexOfResultRef: Int = getColumnIndexOrThrow(_stmt, "resultRef")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<AssistantOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssistantOperation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadRef: String
          _tmpPayloadRef = _stmt.getText(_columnIndexOfPayloadRef)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpStep: Int
          _tmpStep = _stmt.getLong(_columnIndexOfStep).toInt()
          val _tmpResultRef: String?
          if (_stmt.isNull(_columnIndexOfResultRef)) {
            _tmpResultRef = null
          } else {
            _tmpResultRef = _stmt.getText(_columnIndexOfResultRef)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = AssistantOperation(_tmpId,_tmpThreadId,_tmpKind,_tmpPayloadRef,_tmpState,_tmpStep,_tmpResultRef,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one operation by id, or returns null. The error and resultRef columns keep NULL as
   * null.
   */
  public override fun operation(id: String): AssistantOperation? {
    val _sql: String = "SELECT * FROM operations WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPayloadRef: Int = getColumnIndexOrThrow(_stmt, "payloadRef")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfStep: Int = getColumnIndexOrThrow(_stmt, "step")
        val _columnIndexOfResultRef: Int = getColumnIndexOrThrow(_stmt, "resultRef")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: AssistantOperation?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPayloadRef: String
          _tmpPayloadRef = _stmt.getText(_columnIndexOfPayloadRef)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpStep: Int
          _tmpStep = _stmt.getLong(_columnIndexOfStep).toInt()
          val _tmpResultRef: String?
          if (_stmt.isNull(_columnIndexOfResultRef)) {
            _tmpResultRef = null
          } else {
            _tmpResultRef = _stmt.getText(_columnIndexOfResultRef)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _result = AssistantOperation(_tmpId,_tmpThreadId,_tmpKind,_tmpPayloadRef,_tmpState,_tmpStep,_tmpResultRef,_tmpError)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all parts stored under the given ref, sorted by partIndex ascending. An unknown ref
   * gives an empty list, and gaps in partIndex are returned as they are.
   */
  public override fun parts(ref: String): List<AssistantPart> {
    val _sql: String = "SELECT * FROM parts WHERE ref = ? ORDER BY partIndex"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ref)
        val _columnIndexOfRef: Int = getColumnIndexOrThrow(_stmt, "ref")
        val _columnIndexOfPartIndex: Int = getColumnIndexOrThrow(_stmt, "partIndex")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MutableList<AssistantPart> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssistantPart
          val _tmpRef: String
          _tmpRef = _stmt.getText(_columnIndexOfRef)
          val _tmpPartIndex: Int
          // partIndex is narrowed from Long to Int, matching how it was widened on insert.
          _tmpPartIndex = _stmt.getLong(_columnIndexOfPartIndex).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _item = AssistantPart(_tmpRef,_tmpPartIndex,_tmpText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows whose text columns hold the ref; the same ref is bound to all five
   * parameters.
   */
  public override fun countRef(ref: String): Int {
    val _sql: String = "SELECT (SELECT COUNT(*) FROM threads WHERE draftRef = ? OR chipsRef = ?) + (SELECT COUNT(*) FROM messages WHERE textRef = ?) + (SELECT COUNT(*) FROM operations WHERE payloadRef = ? OR resultRef = ?)"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        for (_argIndex in 1..5) _stmt.bindText(_argIndex, ref)
        val _result: Int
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
  }

  /**
   * Deletes the thread and its messages in one write transaction.
   */
  public override fun purge(threadId: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _stmt0: SQLiteStatement = _connection.prepare("DELETE FROM messages WHERE threadId = ?")
    try {
      _stmt0.bindText(1, threadId)
      _stmt0.step()
    } finally {
      _stmt0.close()
    }
    val _stmt1: SQLiteStatement = _connection.prepare("DELETE FROM threads WHERE id = ?")
    try {
      _stmt1.bindText(1, threadId)
      _stmt1.step()
    } finally {
      _stmt1.close()
    }
  }

  /**
   * Deletes one operation row.
   */
  public override fun delete(id: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _stmt0: SQLiteStatement = _connection.prepare("DELETE FROM operations WHERE id = ?")
    try {
      _stmt0.bindText(1, id)
      _stmt0.step()
    } finally {
      _stmt0.close()
    }
  }

  /**
   * Deletes every part stored under the ref.
   */
  public override fun deleteText(ref: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _stmt0: SQLiteStatement = _connection.prepare("DELETE FROM parts WHERE ref = ?")
    try {
      _stmt0.bindText(1, ref)
      _stmt0.step()
    } finally {
      _stmt0.close()
    }
  }

  /**
   * Deletes one preference row.
   */
  public override fun deletePreference(name: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _stmt0: SQLiteStatement = _connection.prepare("DELETE FROM preferences WHERE name = ?")
    try {
      _stmt0.bindText(1, name)
      _stmt0.step()
    } finally {
      _stmt0.close()
    }
  }

  /**
   * Lists no converter classes. This fits the fact that every column in this DAO is read and
   * written directly as text or integer.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
