/*
 * Keeps capture records, their text parts, queued outbox operations and name-value settings in a
 * Room-managed SQLite database, and reads them back as Kotlin objects or as Flows. Every write
 * goes through one of four insert adapters built once in init; each adapter pairs an INSERT OR
 * REPLACE statement with a bind routine whose placeholder numbers follow the column list. Reads
 * prepare a statement, look up column positions by name once, step through the result rows to
 * build objects, and close the statement in a finally block. Blocking methods run on a connection
 * that performBlocking obtains. The observe methods return Flows that re-run their query when
 * their table is written. The database handle and the adapters are the only state, and nothing
 * changes them after construction.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class CaptureUiDao_Impl(
  __db: RoomDatabase,
) : CaptureUiDao {
  /**
   * Database handle passed to performBlocking and createFlow on every call; those calls obtain the
   * connection, so this class never opens or holds one itself.
   */
  private val __db: RoomDatabase

  /**
   * Shared by every put call. Reusing the adapter keeps the SQL text and the bind order in one
   * place.
   */
  private val __insertAdapterOfCaptureRow: EntityInsertAdapter<CaptureRow>

  private val __insertAdapterOfCaptureTextPart: EntityInsertAdapter<CaptureTextPart>

  private val __insertAdapterOfCaptureOperation: EntityInsertAdapter<CaptureOperation>

  private val __insertAdapterOfCaptureSetting: EntityInsertAdapter<CaptureSetting>
  /**
   * Builds the four adapters. The column list in each createQuery and the numbers in its bind must
   * stay in step: adding a column means adding a placeholder and shifting no existing index, or
   * values land in the wrong columns.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCaptureRow = object : EntityInsertAdapter<CaptureRow>() {
      // OR REPLACE makes put an upsert. When a row conflicts on a unique key, SQLite deletes it
      // and inserts the new one, so saving a CaptureRow with an existing key overwrites every
      // column instead of failing. Placeholders 1 to 15 follow the column list from id to
      // segmentsRef.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `capture_projection` (`id`,`owner`,`kind`,`title`,`createdAt`,`state`,`pause`,`issue`,`textRef`,`duration`,`low`,`trashed`,`metadata`,`segments`,`segmentsRef`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indexes are 1-based and match the column order above. Non-null strings and longs are bound
      // directly. Nullable strings are bound as SQL NULL when absent, and booleans are stored as
      // integers.
      protected override fun bind(statement: SQLiteStatement, entity: CaptureRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.owner)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.createdAt)
        statement.bindText(6, entity.state)
        // A null pause is stored as SQL NULL rather than as text. The readers check isNull on this
        // column, so it comes back as Kotlin null.
        val _tmpPause: String? = entity.pause
        if (_tmpPause == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPause)
        }
        val _tmpIssue: String? = entity.issue
        if (_tmpIssue == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpIssue)
        }
        val _tmpTextRef: String? = entity.textRef
        if (_tmpTextRef == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTextRef)
        }
        statement.bindLong(10, entity.duration)
        // SQLite has no boolean type, so low is written as 1 or 0. The readers turn any nonzero
        // value back into true. For example, true binds 1 here and 1 reads back as true.
        val _tmp: Int = if (entity.low) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.trashed) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        // metadata and segments are non-null in the entity and bound as text directly. The readers
        // call getText on them without a null check, so a NULL in these columns is not expected.
        statement.bindText(13, entity.metadata)
        statement.bindText(14, entity.segments)
        // segmentsRef is the last placeholder, 15. It gets the same null-to-NULL treatment as
        // pause, issue and textRef.
        val _tmpSegmentsRef: String? = entity.segmentsRef
        if (_tmpSegmentsRef == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSegmentsRef)
        }
      }
    }
    this.__insertAdapterOfCaptureTextPart = object : EntityInsertAdapter<CaptureTextPart>() {
      // Parts are stored one row each under a shared ref with a part number. The text reader
      // orders on part, so the write order of the parts does not matter.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `capture_text` (`ref`,`part`,`text`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CaptureTextPart) {
        statement.bindText(1, entity.ref)
        // part is an Int widened to Long for binding. The reader narrows it back with toInt, so
        // values written from an Int round-trip unchanged.
        statement.bindLong(2, entity.part.toLong())
        statement.bindText(3, entity.text)
      }
    }
    this.__insertAdapterOfCaptureOperation = object : EntityInsertAdapter<CaptureOperation>() {
      // Outbox rows are upserted the same way. When a conflict replaces an operation, the new row
      // gets a fresh implicit rowid, normally above all existing ones. Rewriting an operation
      // through putOperation therefore moves it to the end of every listing ordered by rowid.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `capture_outbox` (`id`,`owner`,`captureId`,`command`,`payload`,`payloadHash`,`state`,`receipt`,`error`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CaptureOperation) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.owner)
        statement.bindText(3, entity.captureId)
        statement.bindText(4, entity.command)
        statement.bindText(5, entity.payload)
        // payloadHash is stored next to payload as plain text. This class only stores and returns
        // it and never computes or compares it.
        statement.bindText(6, entity.payloadHash)
        statement.bindText(7, entity.state)
        // receipt and error are optional and become SQL NULL when absent. The outbox readers map
        // NULL back to Kotlin null.
        val _tmpReceipt: String? = entity.receipt
        if (_tmpReceipt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpReceipt)
        }
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpError)
        }
      }
    }
    this.__insertAdapterOfCaptureSetting = object : EntityInsertAdapter<CaptureSetting>() {
      // Settings are bare name-value text pairs. A setting that conflicts with an existing row
      // replaces it, so putSetting also serves to update a value.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `capture_settings` (`name`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CaptureSetting) {
        statement.bindText(1, entity.name)
        statement.bindText(2, entity.value)
      }
    }
  }

  /**
   * Arguments are read-only false and in-transaction true, so the insert runs in a write
   * transaction and the caller's thread waits until it commits. Writing capture_projection also
   * invalidates it, which makes observe emit again.
   */
  public override fun put(row: CaptureRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCaptureRow.insert(_connection, row)
  }

  /**
   * The whole list is inserted inside one transaction. If one row fails, the earlier parts of this
   * call roll back with it. An empty list writes nothing.
   */
  public override fun putText(parts: List<CaptureTextPart>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCaptureTextPart.insert(_connection, parts)
  }

  /**
   * Writes or replaces a single outbox operation in a write transaction. Because of the REPLACE
   * behaviour described above, a replaced operation also takes a new place in rowid order.
   */
  public override fun putOperation(operation: CaptureOperation): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCaptureOperation.insert(_connection, operation)
  }

  /**
   * Upserts one setting in its own write transaction. Collectors of observeSettings then receive
   * the full refreshed list.
   */
  public override fun putSetting(setting: CaptureSetting): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCaptureSetting.insert(_connection, setting)
  }

  /**
   * createFlow runs the query when collection starts and runs it again whenever capture_projection
   * is written. Each emission is a full new list, never a diff. The false argument means the query
   * is not wrapped in a transaction.
   */
  public override fun observe(): Flow<List<CaptureRow>> {
    // Newest captures come first by createdAt. Rows with equal createdAt have no defined order
    // relative to each other.
    val _sql: String = "SELECT * FROM capture_projection ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("capture_projection")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are resolved by column name once per query run, not once per row, so the order
        // of SELECT * does not matter. A missing column throws instead of reading the wrong value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPause: Int = getColumnIndexOrThrow(_stmt, "pause")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _columnIndexOfTextRef: Int = getColumnIndexOrThrow(_stmt, "textRef")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfLow: Int = getColumnIndexOrThrow(_stmt, "low")
        val _columnIndexOfTrashed: Int = getColumnIndexOrThrow(_stmt, "trashed")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfSegmentsRef: Int = getColumnIndexOrThrow(_stmt, "segmentsRef")
        // Starts empty. If the table has no rows the loop never runs and the Flow emits an empty
        // list.
        val _result: MutableList<CaptureRow> = mutableListOf()
        // step advances one row and returns false after the last one. Each pass builds exactly one
        // CaptureRow.
        while (_stmt.step()) {
          val _item: CaptureRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          // Nullable columns are tested with isNull before getText, so a stored NULL becomes
          // Kotlin null and not text.
          val _tmpPause: String?
          if (_stmt.isNull(_columnIndexOfPause)) {
            _tmpPause = null
          } else {
            _tmpPause = _stmt.getText(_columnIndexOfPause)
          }
          val _tmpIssue: String?
          if (_stmt.isNull(_columnIndexOfIssue)) {
            _tmpIssue = null
          } else {
            _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          }
          val _tmpTextRef: String?
          if (_stmt.isNull(_columnIndexOfTextRef)) {
            _tmpTextRef = null
          } else {
            _tmpTextRef = _stmt.getText(_columnIndexOfTextRef)
          }
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpLow: Boolean
          val _tmp: Int
          // The stored integer is read as Long, narrowed to Int and compared with zero. For
          // example, 1 gives true and 0 gives false, which mirrors how the insert adapter writes
          // it.
          _tmp = _stmt.getLong(_columnIndexOfLow).toInt()
          _tmpLow = _tmp != 0
          val _tmpTrashed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfTrashed).toInt()
          _tmpTrashed = _tmp_1 != 0
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpSegments: String
          _tmpSegments = _stmt.getText(_columnIndexOfSegments)
          val _tmpSegmentsRef: String?
          if (_stmt.isNull(_columnIndexOfSegmentsRef)) {
            _tmpSegmentsRef = null
          } else {
            _tmpSegmentsRef = _stmt.getText(_columnIndexOfSegmentsRef)
          }
          // CaptureRow is built positionally. The argument order must match its constructor
          // parameters exactly, because two adjacent String fields in the wrong order would
          // compile but swap values.
          _item = CaptureRow(_tmpId,_tmpOwner,_tmpKind,_tmpTitle,_tmpCreatedAt,_tmpState,_tmpPause,_tmpIssue,_tmpTextRef,_tmpDuration,_tmpLow,_tmpTrashed,_tmpMetadata,_tmpSegments,_tmpSegmentsRef)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when column lookup or reading throws, so a failing query
        // does not leak a prepared statement.
        _stmt.close()
      }
    }
  }

  /**
   * Same Flow mechanism as observe, but tied to capture_outbox. rowid order is insertion order,
   * except that replaced operations move to the end.
   */
  public override fun observeOperations(): Flow<List<CaptureOperation>> {
    // rowid is SQLite's implicit row number. It is used here because the entity has no timestamp
    // column to sort on.
    val _sql: String = "SELECT * FROM capture_outbox ORDER BY rowid"
    return createFlow(__db, false, arrayOf("capture_outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceipt: Int = getColumnIndexOrThrow(_stmt, "receipt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        // An empty outbox gives an empty list, not null.
        val _result: MutableList<CaptureOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureOperation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCaptureId: String
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceipt: String?
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _tmpReceipt = null
          } else {
            _tmpReceipt = _stmt.getText(_columnIndexOfReceipt)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          // CaptureOperation is also built positionally, in the same order as the insert adapter's
          // column list.
          _item = CaptureOperation(_tmpId,_tmpOwner,_tmpCaptureId,_tmpCommand,_tmpPayload,_tmpPayloadHash,_tmpState,_tmpReceipt,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no ORDER BY, so callers must not rely on the order of settings in the emitted list.
   */
  public override fun observeSettings(): Flow<List<CaptureSetting>> {
    val _sql: String = "SELECT * FROM capture_settings"
    return createFlow(__db, false, arrayOf("capture_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<CaptureSetting> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureSetting
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = CaptureSetting(_tmpName,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one capture by id. It returns null when nothing matches. If several rows matched,
   * only the first one stepped would be returned.
   */
  public override fun row(id: String): CaptureRow? {
    val _sql: String = "SELECT * FROM capture_projection WHERE id = ?"
    // Arguments are read-only true and in-transaction false: a single SELECT needs no transaction,
    // and the read-only flag lets performBlocking use a read connection.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single placeholder is at index 1 and receives id before the statement is stepped.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPause: Int = getColumnIndexOrThrow(_stmt, "pause")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _columnIndexOfTextRef: Int = getColumnIndexOrThrow(_stmt, "textRef")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfLow: Int = getColumnIndexOrThrow(_stmt, "low")
        val _columnIndexOfTrashed: Int = getColumnIndexOrThrow(_stmt, "trashed")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfSegmentsRef: Int = getColumnIndexOrThrow(_stmt, "segmentsRef")
        // Stays unassigned until the branch below picks either the mapped row or null.
        val _result: CaptureRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpPause: String?
          if (_stmt.isNull(_columnIndexOfPause)) {
            _tmpPause = null
          } else {
            _tmpPause = _stmt.getText(_columnIndexOfPause)
          }
          val _tmpIssue: String?
          if (_stmt.isNull(_columnIndexOfIssue)) {
            _tmpIssue = null
          } else {
            _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          }
          val _tmpTextRef: String?
          if (_stmt.isNull(_columnIndexOfTextRef)) {
            _tmpTextRef = null
          } else {
            _tmpTextRef = _stmt.getText(_columnIndexOfTextRef)
          }
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpLow: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLow).toInt()
          _tmpLow = _tmp != 0
          val _tmpTrashed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfTrashed).toInt()
          _tmpTrashed = _tmp_1 != 0
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpSegments: String
          _tmpSegments = _stmt.getText(_columnIndexOfSegments)
          val _tmpSegmentsRef: String?
          if (_stmt.isNull(_columnIndexOfSegmentsRef)) {
            _tmpSegmentsRef = null
          } else {
            _tmpSegmentsRef = _stmt.getText(_columnIndexOfSegmentsRef)
          }
          _result = CaptureRow(_tmpId,_tmpOwner,_tmpKind,_tmpTitle,_tmpCreatedAt,_tmpState,_tmpPause,_tmpIssue,_tmpTextRef,_tmpDuration,_tmpLow,_tmpTrashed,_tmpMetadata,_tmpSegments,_tmpSegmentsRef)
        } else {
          // No matching id gives null rather than an exception, so callers must handle a missing
          // capture.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of every capture. Unlike observe it has no ORDER BY, so the list order is
   * unspecified.
   */
  public override fun rows(): List<CaptureRow> {
    val _sql: String = "SELECT * FROM capture_projection"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPause: Int = getColumnIndexOrThrow(_stmt, "pause")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _columnIndexOfTextRef: Int = getColumnIndexOrThrow(_stmt, "textRef")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfLow: Int = getColumnIndexOrThrow(_stmt, "low")
        val _columnIndexOfTrashed: Int = getColumnIndexOrThrow(_stmt, "trashed")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfSegmentsRef: Int = getColumnIndexOrThrow(_stmt, "segmentsRef")
        val _result: MutableList<CaptureRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpPause: String?
          if (_stmt.isNull(_columnIndexOfPause)) {
            _tmpPause = null
          } else {
            _tmpPause = _stmt.getText(_columnIndexOfPause)
          }
          val _tmpIssue: String?
          if (_stmt.isNull(_columnIndexOfIssue)) {
            _tmpIssue = null
          } else {
            _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          }
          val _tmpTextRef: String?
          if (_stmt.isNull(_columnIndexOfTextRef)) {
            _tmpTextRef = null
          } else {
            _tmpTextRef = _stmt.getText(_columnIndexOfTextRef)
          }
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpLow: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLow).toInt()
          _tmpLow = _tmp != 0
          val _tmpTrashed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfTrashed).toInt()
          _tmpTrashed = _tmp_1 != 0
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpSegments: String
          _tmpSegments = _stmt.getText(_columnIndexOfSegments)
          val _tmpSegmentsRef: String?
          if (_stmt.isNull(_columnIndexOfSegmentsRef)) {
            _tmpSegmentsRef = null
          } else {
            _tmpSegmentsRef = _stmt.getText(_columnIndexOfSegmentsRef)
          }
          _item = CaptureRow(_tmpId,_tmpOwner,_tmpKind,_tmpTitle,_tmpCreatedAt,_tmpState,_tmpPause,_tmpIssue,_tmpTextRef,_tmpDuration,_tmpLow,_tmpTrashed,_tmpMetadata,_tmpSegments,_tmpSegmentsRef)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The parts come back sorted by part number, so joining their text in list order rebuilds the
   * full text. For example, parts stored as 2, 0, 1 are returned as 0, 1, 2. An unknown ref gives
   * an empty list.
   */
  public override fun text(ref: String): List<CaptureTextPart> {
    val _sql: String = "SELECT * FROM capture_text WHERE ref = ? ORDER BY part"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The ref argument fills the only placeholder, index 1.
        _stmt.bindText(_argIndex, ref)
        val _columnIndexOfRef: Int = getColumnIndexOrThrow(_stmt, "ref")
        val _columnIndexOfPart: Int = getColumnIndexOrThrow(_stmt, "part")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _result: MutableList<CaptureTextPart> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureTextPart
          val _tmpRef: String
          _tmpRef = _stmt.getText(_columnIndexOfRef)
          val _tmpPart: Int
          // Narrowed from Long back to Int, matching the widening done in the insert adapter.
          _tmpPart = _stmt.getLong(_columnIndexOfPart).toInt()
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          _item = CaptureTextPart(_tmpRef,_tmpPart,_tmpText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one outbox operation by id, or null if there is none. This is a blocking read with no
   * Flow behind it.
   */
  public override fun operation(id: String): CaptureOperation? {
    val _sql: String = "SELECT * FROM capture_outbox WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceipt: Int = getColumnIndexOrThrow(_stmt, "receipt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: CaptureOperation?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCaptureId: String
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceipt: String?
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _tmpReceipt = null
          } else {
            _tmpReceipt = _stmt.getText(_columnIndexOfReceipt)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _result = CaptureOperation(_tmpId,_tmpOwner,_tmpCaptureId,_tmpCommand,_tmpPayload,_tmpPayloadHash,_tmpState,_tmpReceipt,_tmpError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns operations in any of five states, oldest first by rowid. Operations in other states,
   * such as 'failed' or 'delivery_pending', are left out.
   */
  public override fun pending(): List<CaptureOperation> {
    // The state names are literals in the SQL. A state name written by other code that is not
    // spelled the same way is silently excluded.
    val _sql: String =
        "SELECT * FROM capture_outbox WHERE state IN ('pending','retry_wait','sending','result_saved','provider_pending') ORDER BY rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceipt: Int = getColumnIndexOrThrow(_stmt, "receipt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<CaptureOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureOperation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCaptureId: String
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceipt: String?
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _tmpReceipt = null
          } else {
            _tmpReceipt = _stmt.getText(_columnIndexOfReceipt)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = CaptureOperation(_tmpId,_tmpOwner,_tmpCaptureId,_tmpCommand,_tmpPayload,_tmpPayloadHash,_tmpState,_tmpReceipt,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects speech commands whose state is exactly 'failed'. There is no ORDER BY, so the result
   * order is unspecified.
   */
  public override fun failedReadings(): List<CaptureOperation> {
    val _sql: String =
        "SELECT * FROM capture_outbox WHERE command = 'speech' AND state = 'failed'"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceipt: Int = getColumnIndexOrThrow(_stmt, "receipt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<CaptureOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureOperation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCaptureId: String
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceipt: String?
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _tmpReceipt = null
          } else {
            _tmpReceipt = _stmt.getText(_columnIndexOfReceipt)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = CaptureOperation(_tmpId,_tmpOwner,_tmpCaptureId,_tmpCommand,_tmpPayload,_tmpPayloadHash,_tmpState,_tmpReceipt,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every operation for one capture, in rowid order. A captureId with no operations gives
   * an empty list.
   */
  public override fun operations(captureId: String): List<CaptureOperation> {
    val _sql: String = "SELECT * FROM capture_outbox WHERE captureId = ? ORDER BY rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // captureId is matched by exact text equality.
        _stmt.bindText(_argIndex, captureId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceipt: Int = getColumnIndexOrThrow(_stmt, "receipt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<CaptureOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureOperation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCaptureId: String
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceipt: String?
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _tmpReceipt = null
          } else {
            _tmpReceipt = _stmt.getText(_columnIndexOfReceipt)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = CaptureOperation(_tmpId,_tmpOwner,_tmpCaptureId,_tmpCommand,_tmpPayload,_tmpPayloadHash,_tmpState,_tmpReceipt,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot form of observeOperations that uses the same query and ordering but returns a plain
   * list.
   */
  public override fun allOperations(): List<CaptureOperation> {
    val _sql: String = "SELECT * FROM capture_outbox ORDER BY rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceipt: Int = getColumnIndexOrThrow(_stmt, "receipt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<CaptureOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureOperation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCaptureId: String
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceipt: String?
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _tmpReceipt = null
          } else {
            _tmpReceipt = _stmt.getText(_columnIndexOfReceipt)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = CaptureOperation(_tmpId,_tmpOwner,_tmpCaptureId,_tmpCommand,_tmpPayload,_tmpPayloadHash,_tmpState,_tmpReceipt,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Covers only 'deliver' commands. 'delivery_pending' is included here but not in pending(),
   * while 'result_saved' and 'provider_pending' appear only there. A deliver operation in
   * 'pending', 'retry_wait' or 'sending' therefore shows up in both methods.
   */
  public override fun deliveries(): List<CaptureOperation> {
    // The rowid ordering hands back deliveries in the order they were inserted or last replaced.
    val _sql: String =
        "SELECT * FROM capture_outbox WHERE command = 'deliver' AND state IN ('pending','retry_wait','sending','delivery_pending') ORDER BY rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
        val _columnIndexOfCommand: Int = getColumnIndexOrThrow(_stmt, "command")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payloadHash")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceipt: Int = getColumnIndexOrThrow(_stmt, "receipt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<CaptureOperation> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaptureOperation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCaptureId: String
          _tmpCaptureId = _stmt.getText(_columnIndexOfCaptureId)
          val _tmpCommand: String
          _tmpCommand = _stmt.getText(_columnIndexOfCommand)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpPayloadHash: String
          _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceipt: String?
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _tmpReceipt = null
          } else {
            _tmpReceipt = _stmt.getText(_columnIndexOfReceipt)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item = CaptureOperation(_tmpId,_tmpOwner,_tmpCaptureId,_tmpCommand,_tmpPayload,_tmpPayloadHash,_tmpState,_tmpReceipt,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a setting by exact name. It returns null when the name is absent, so a missing
   * setting cannot be told apart from one that was removed.
   */
  public override fun setting(name: String): CaptureSetting? {
    val _sql: String = "SELECT * FROM capture_settings WHERE name = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        // At most one row is read. If the name matched several rows, the others would be ignored.
        val _result: CaptureSetting?
        if (_stmt.step()) {
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _result = CaptureSetting(_tmpName,_tmpValue)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The statement deletes from capture_projection only. It does not touch text parts or outbox
   * rows for the same capture. An id that matches nothing deletes nothing and raises no error.
   */
  public override fun remove(id: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM capture_projection WHERE id = ?"
    // use closes the statement whether or not step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step runs the DELETE. No row count is read, so the caller cannot tell whether
      // anything was removed.
      _stmt.step()
    }
  }

  /**
   * One UPDATE over the capture's outbox rows still open; rows already acknowledged, failed or
   * cancelled keep their state. Every value, the state names included, is bound.
   */
  public override fun cancel(captureId: String, at: Long): Unit = performBlocking(__db, false, true) { _connection ->
    val _open: List<String> = listOf("pending", "retry_wait", "sending", "result_saved", "provider_pending", "delivery_pending")
    val _sql: String = "UPDATE capture_outbox SET state = ?, receipt = COALESCE(receipt, '{\"cancelledAt\":' || ? || '}') WHERE captureId = ? AND state IN (" +
        _open.joinToString(",") { "?" } + ")"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex++, "cancelled_preserved")
      _stmt.bindLong(_argIndex++, at)
      _stmt.bindText(_argIndex++, captureId)
      for (_state in _open) {
        _stmt.bindText(_argIndex++, _state)
      }
      _stmt.step()
    }
  }

  /**
   * Deletes a setting by name in a write transaction. A name that is absent is a silent no-op, and
   * observeSettings collectors get a fresh list.
   */
  public override fun removeSetting(name: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM capture_settings WHERE name = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _stmt.step()
    }
  }

  /**
   * No type converters are needed, because every column maps to SQLite text or integer directly,
   * with booleans handled inline as 0 and 1.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
