/*
 * Keeps a local store of flows, cards and related rows, plus an outbox of pending operations, id
 * mappings, operation receipts and preferences, all in one Room database across five tables.
 * Writes go through adapters built once in init. Each adapter binds an object's fields to
 * positional parameters and runs inside a read-write transaction opened by performBlocking.
 * One-shot reads run on a read-only connection without a transaction, map each result row back
 * into an object and always close their statement in finally. The observe methods return Flows
 * that rerun their query whenever a watched table changes, so a write through any put method
 * pushes fresh lists to collectors.
 */
package com.alrerix.android.flows

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.IdMapping
import com.alrerix.android.local.OperationReceipt
import com.alrerix.android.local.OutboxOperation
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements every FlowsDao method against one RoomDatabase. The suppression covers the unchecked
 * casts and the underscore-prefixed local names used throughout. All fields are read-only and set
 * once in init, so consistency between calls rests on SQLite itself and on the transactions
 * performBlocking opens for writes.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class FlowsDao_Impl(
  __db: RoomDatabase,
) : FlowsDao {
  /**
   * This is the database every method borrows connections from. performBlocking and createFlow
   * take it to choose a connection and, for writes, to wrap the work in a transaction. No method
   * caches statements or connections across calls.
   */
  private val __db: RoomDatabase

  /**
   * Writes flow_entities rows with INSERT OR REPLACE. A new row that clashes with a stored row on
   * the table's key or a unique constraint deletes that row and takes its place instead of
   * failing. This makes write and putting the same entity twice an overwrite.
   */
  private val __insertAdapterOfFlowEntity: EntityInsertAdapter<FlowEntity>

  /**
   * Writes flow_preferences rows with INSERT OR REPLACE. Saving a preference that clashes with a
   * stored one on the table's key replaces the stored json rather than raising a constraint error.
   */
  private val __insertAdapterOfFlowPreference: EntityInsertAdapter<FlowPreference>

  /**
   * Pairs a plain INSERT with an UPDATE keyed on operationId. Room's upsert tries the insert first
   * and, when it hits a unique-constraint clash, runs the update instead. Unlike INSERT OR
   * REPLACE, this keeps the existing row and its rowid. That matters because observeOperations,
   * pending and acknowledged all order the queue by rowid, so re-saving an operation never moves
   * it to the back.
   */
  private val __upsertAdapterOfOutboxOperation: EntityUpsertAdapter<OutboxOperation>

  /**
   * Writes id_map rows with INSERT OR REPLACE. Writing a mapping that clashes with a stored one
   * replaces it, so the latest remoteId for a clashing key wins.
   */
  private val __insertAdapterOfIdMapping: EntityInsertAdapter<IdMapping>

  /**
   * Writes operation_receipts rows with INSERT OR REPLACE. A second receipt that clashes with a
   * stored one, for example on the same operationId, overwrites the first rather than failing.
   */
  private val __insertAdapterOfOperationReceipt: EntityInsertAdapter<OperationReceipt>

  /**
   * Builds every adapter once. Each adapter holds only its SQL text and its bind logic, and
   * statements are prepared on whatever connection the caller passes in. The order in which the
   * adapters are created here has no effect on behaviour.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfFlowEntity = object : EntityInsertAdapter<FlowEntity>() {
      // The column list order fixes the parameter numbers used in bind. Parameter 1 is type and
      // parameter 11 is summary. Adding, removing or reordering a column here means renumbering
      // every bindX call below, and the same holds for rows() and its siblings, which read these
      // columns by name.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `flow_entities` (`type`,`id`,`remoteId`,`json`,`tail`,`deleted`,`parent`,`kind`,`at`,`confirmed`,`summary`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Binds all eleven columns of a FlowEntity. Non-null text fields go straight to bindText.
      // Each nullable field is checked first so that a Kotlin null becomes SQL NULL rather than a
      // string.
      protected override fun bind(statement: SQLiteStatement, entity: FlowEntity) {
        statement.bindText(1, entity.type)
        statement.bindText(2, entity.id)
        // A null remoteId is stored as SQL NULL. In SQL, NULL never equals anything, so this row
        // is not found by localId or by the remoteId halves of byRemote and observeEvents until a
        // real remote id is written.
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpRemoteId)
        }
        statement.bindText(4, entity.json)
        // A null tail is stored as SQL NULL. Such a row can never match byTail, whatever strings
        // are passed in.
        val _tmpTail: String? = entity.tail
        if (_tmpTail == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTail)
        }
        // The Boolean is stored as 1 or 0 because SQLite has no boolean type. The queries filter
        // on deleted = 0 and deleted = 1 literally, so any other encoding would hide rows from
        // live, observe, children, observeMetrics and trashed alike.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // parent holds the id the row hangs under. children, observeEvents and observeMetrics
        // match it against either a parent's local id or its remoteId, so either form may be
        // stored here.
        val _tmpParent: String? = entity.parent
        if (_tmpParent == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpParent)
        }
        val _tmpKind: String? = entity.kind
        if (_tmpKind == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpKind)
        }
        // at is a plain long. searchStamp takes MAX(at) over flows and cards, and observeMetrics
        // takes MAX(e.at) over qualifying events, so both depend on it being numeric.
        statement.bindLong(9, entity.at)
        val _tmpConfirmed: String? = entity.confirmed
        if (_tmpConfirmed == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpConfirmed)
        }
        val _tmpSummary: String? = entity.summary
        if (_tmpSummary == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSummary)
        }
      }
    }
    // Preferences are just an id and a json string. Both are non-null, so both are bound directly.
    this.__insertAdapterOfFlowPreference = object : EntityInsertAdapter<FlowPreference>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `flow_preferences` (`id`,`json`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FlowPreference) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.json)
      }
    }
    // EntityUpsertAdapter receives the insert half first and the update half second. Its upsert
    // call runs the insert and falls back to the update only when the insert fails on a uniqueness
    // clash.
    this.__upsertAdapterOfOutboxOperation = EntityUpsertAdapter<OutboxOperation>(
      object : EntityInsertAdapter<OutboxOperation>() {
        // The insert is a plain INSERT, not INSERT OR REPLACE. A clash on operationId therefore
        // raises a constraint error, which the upsert adapter handles by switching to the UPDATE
        // below, so the existing row and its rowid survive.
        protected override fun createQuery(): String =
            "INSERT INTO `outbox` (`operationId`,`entityType`,`entityId`,`command`,`sequence`,`payload`,`bodyRef`,`baseHash`,`dependsOn`,`saveSessionId`,`deviceId`,`state`,`attempt`,`retryAt`,`envelope`,`envelopeHash`,`lastError`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Binds the twenty outbox columns in the order of the column list. Parameters 1 to 17 come
        // from the operation itself, and parameters 18 to 20 come from its AccountScope.
        protected override fun bind(statement: SQLiteStatement, entity: OutboxOperation) {
          statement.bindText(1, entity.operationId)
          statement.bindText(2, entity.entityType)
          statement.bindText(3, entity.entityId)
          statement.bindText(4, entity.command)
          // sequence is a long per operation. The sequence() query later takes MAX(sequence) for
          // one entity, so the values stored here decide what that lookup returns.
          statement.bindLong(5, entity.sequence)
          statement.bindText(6, entity.payload)
          val _tmpBodyRef: String? = entity.bodyRef
          if (_tmpBodyRef == null) {
            statement.bindNull(7)
          } else {
            statement.bindText(7, _tmpBodyRef)
          }
          val _tmpBaseHash: String? = entity.baseHash
          if (_tmpBaseHash == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpBaseHash)
          }
          // dependsOn, saveSessionId, deviceId and state are bound as non-null text. pending and
          // acknowledged filter on state by exact string, so the stored state spelling decides
          // which list an operation lands in.
          statement.bindText(9, entity.dependsOn)
          statement.bindText(10, entity.saveSessionId)
          statement.bindText(11, entity.deviceId)
          statement.bindText(12, entity.state)
          // attempt is an Int widened to a long for binding. Every read path narrows it back with
          // toInt, so any value that fits in an Int round-trips unchanged.
          statement.bindLong(13, entity.attempt.toLong())
          statement.bindLong(14, entity.retryAt)
          val _tmpEnvelope: String? = entity.envelope
          if (_tmpEnvelope == null) {
            statement.bindNull(15)
          } else {
            statement.bindText(15, _tmpEnvelope)
          }
          val _tmpEnvelopeHash: String? = entity.envelopeHash
          if (_tmpEnvelopeHash == null) {
            statement.bindNull(16)
          } else {
            statement.bindText(16, _tmpEnvelopeHash)
          }
          val _tmpLastError: String? = entity.lastError
          if (_tmpLastError == null) {
            statement.bindNull(17)
          } else {
            statement.bindText(17, _tmpLastError)
          }
          // The AccountScope object is flattened into three text columns, accountUserId,
          // environmentId and dataEpoch, at positions 18 to 20. Every read path rebuilds the scope
          // from those same three columns, so they must stay in step.
          val _tmpScope: AccountScope = entity.scope
          statement.bindText(18, _tmpScope.accountUserId)
          statement.bindText(19, _tmpScope.environmentId)
          statement.bindText(20, _tmpScope.dataEpoch)
        }
      },
      object : EntityDeleteOrUpdateAdapter<OutboxOperation>() {
        // The UPDATE rewrites every column, including operationId itself, and matches the row by
        // operationId in the WHERE clause. Because both values come from the same field, the key
        // never changes, and only the row for that operation is touched.
        protected override fun createQuery(): String =
            "UPDATE `outbox` SET `operationId` = ?,`entityType` = ?,`entityId` = ?,`command` = ?,`sequence` = ?,`payload` = ?,`bodyRef` = ?,`baseHash` = ?,`dependsOn` = ?,`saveSessionId` = ?,`deviceId` = ?,`state` = ?,`attempt` = ?,`retryAt` = ?,`envelope` = ?,`envelopeHash` = ?,`lastError` = ?,`accountUserId` = ?,`environmentId` = ?,`dataEpoch` = ? WHERE `operationId` = ?"

        // Parameters 1 to 20 repeat the insert bindings exactly. Parameter 21 is an extra
        // operationId used only by the WHERE clause.
        protected override fun bind(statement: SQLiteStatement, entity: OutboxOperation) {
          statement.bindText(1, entity.operationId)
          statement.bindText(2, entity.entityType)
          statement.bindText(3, entity.entityId)
          statement.bindText(4, entity.command)
          statement.bindLong(5, entity.sequence)
          statement.bindText(6, entity.payload)
          val _tmpBodyRef: String? = entity.bodyRef
          if (_tmpBodyRef == null) {
            statement.bindNull(7)
          } else {
            statement.bindText(7, _tmpBodyRef)
          }
          val _tmpBaseHash: String? = entity.baseHash
          if (_tmpBaseHash == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpBaseHash)
          }
          statement.bindText(9, entity.dependsOn)
          statement.bindText(10, entity.saveSessionId)
          statement.bindText(11, entity.deviceId)
          statement.bindText(12, entity.state)
          statement.bindLong(13, entity.attempt.toLong())
          statement.bindLong(14, entity.retryAt)
          val _tmpEnvelope: String? = entity.envelope
          if (_tmpEnvelope == null) {
            statement.bindNull(15)
          } else {
            statement.bindText(15, _tmpEnvelope)
          }
          val _tmpEnvelopeHash: String? = entity.envelopeHash
          if (_tmpEnvelopeHash == null) {
            statement.bindNull(16)
          } else {
            statement.bindText(16, _tmpEnvelopeHash)
          }
          val _tmpLastError: String? = entity.lastError
          if (_tmpLastError == null) {
            statement.bindNull(17)
          } else {
            statement.bindText(17, _tmpLastError)
          }
          val _tmpScope: AccountScope = entity.scope
          statement.bindText(18, _tmpScope.accountUserId)
          statement.bindText(19, _tmpScope.environmentId)
          statement.bindText(20, _tmpScope.dataEpoch)
          // Parameter 21 feeds the WHERE clause and is taken from the same entity.operationId as
          // parameter 1. This keeps the SET and the match in agreement.
          statement.bindText(21, entity.operationId)
        }
      }
    )
    // Maps one local id to a remote id per entity type, stamped with the account scope. Writing a
    // mapping that clashes with a stored one replaces it instead of failing.
    this.__insertAdapterOfIdMapping = object : EntityInsertAdapter<IdMapping>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `id_map` (`entityType`,`localId`,`remoteId`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?)"

      // localId and remoteId are both non-null here. A mapping is only stored once both ids are
      // known, and the scope again fills the last three columns.
      protected override fun bind(statement: SQLiteStatement, entity: IdMapping) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.localId)
        statement.bindText(3, entity.remoteId)
        val _tmpScope: AccountScope = entity.scope
        statement.bindText(4, _tmpScope.accountUserId)
        statement.bindText(5, _tmpScope.environmentId)
        statement.bindText(6, _tmpScope.dataEpoch)
      }
    }
    // Records the outcome of one operation: its result, remote id, optional content hash, sequence
    // and receivedAt. The scope fills the last three columns.
    this.__insertAdapterOfOperationReceipt = object : EntityInsertAdapter<OperationReceipt>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `operation_receipts` (`operationId`,`result`,`remoteId`,`contentHash`,`sequence`,`receivedAt`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OperationReceipt) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.result)
        statement.bindText(3, entity.remoteId)
        // contentHash may be absent. It is then stored as SQL NULL and read back as null by
        // receipt().
        val _tmpContentHash: String? = entity.contentHash
        if (_tmpContentHash == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpContentHash)
        }
        statement.bindLong(5, entity.sequence)
        statement.bindLong(6, entity.receivedAt)
        val _tmpScope: AccountScope = entity.scope
        statement.bindText(7, _tmpScope.accountUserId)
        statement.bindText(8, _tmpScope.environmentId)
        statement.bindText(9, _tmpScope.dataEpoch)
      }
    }
  }

  /**
   * Runs the FlowsDao interface's own default body for put. This class adds no database work or
   * transaction of its own around that call.
   */
  public override fun put(entity: FlowEntity): Unit {
    super.put(entity)
  }

  /**
   * Inserts or replaces one FlowEntity. The insert runs inside a transaction on a writable
   * connection, and when it commits, createFlow collectors watching flow_entities rerun their
   * queries.
   */
  public override fun write(row: FlowEntity): Unit {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfFlowEntity.insert(_connection, row)
    }
  }

  /**
   * Inserts or replaces one preference inside a write transaction. Collectors of
   * observePreferences are re-queried afterwards.
   */
  public override fun putPreference(row: FlowPreference): Unit {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfFlowPreference.insert(_connection, row)
    }
  }

  /**
   * Saves an outbox operation by upsert. A new operationId is appended with a fresh rowid. An
   * existing one is updated in place and keeps its queue position, and observeOperations
   * collectors are re-queried.
   */
  public override fun putOperation(row: OutboxOperation): Unit {
    performBlocking(__db, false, true) { _connection ->
      __upsertAdapterOfOutboxOperation.upsert(_connection, row)
    }
  }

  /**
   * Inserts or replaces one id mapping inside a write transaction. No Flow in this class watches
   * id_map, so nothing is re-emitted.
   */
  public override fun putMapping(row: IdMapping): Unit {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfIdMapping.insert(_connection, row)
    }
  }

  /**
   * Inserts or replaces one operation receipt inside a write transaction. No Flow here watches
   * operation_receipts.
   */
  public override fun putReceipt(row: OperationReceipt): Unit {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfOperationReceipt.insert(_connection, row)
    }
  }

  /**
   * Returns every flow_entities row of every type, deleted ones included, with no ORDER BY, so
   * callers must not rely on the order. An empty table yields an empty list. The read runs on a
   * read-only connection outside any transaction.
   */
  public override fun rows(): List<FlowEntity> {
    val _sql: String = "SELECT * FROM flow_entities"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop. SELECT * is therefore read
        // by name rather than by position, and a missing column throws at this point instead of
        // producing misread rows.
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfParent: Int = getColumnIndexOrThrow(_stmt, "parent")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _result: MutableList<FlowEntity> = mutableListOf()
        // step() advances one row at a time and returns false after the last row. Each pass builds
        // a complete FlowEntity before moving on.
        while (_stmt.step()) {
          val _item: FlowEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          // Each nullable column is checked with isNull before reading. Calling getText on a NULL
          // would not give a Kotlin null, so this check is what turns SQL NULL back into null.
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpDeleted: Boolean
          val _tmp: Int
          // deleted is read as a number and treated as true for any non-zero value. The write side
          // only ever stores 1 or 0.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpParent: String?
          if (_stmt.isNull(_columnIndexOfParent)) {
            _tmpParent = null
          } else {
            _tmpParent = _stmt.getText(_columnIndexOfParent)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpConfirmed: String?
          if (_stmt.isNull(_columnIndexOfConfirmed)) {
            _tmpConfirmed = null
          } else {
            _tmpConfirmed = _stmt.getText(_columnIndexOfConfirmed)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          // Constructor arguments follow FlowEntity's parameter order, which matches the table's
          // column order here. Reordering the class's parameters requires reordering this call.
          _item =
              FlowEntity(_tmpType,_tmpId,_tmpRemoteId,_tmpJson,_tmpTail,_tmpDeleted,_tmpParent,_tmpKind,_tmpAt,_tmpConfirmed,_tmpSummary)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a row
        // mapping throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Builds a change stamp for live flows and cards as "count:maxAt:totalJsonLength". Example: live
   * rows with at 5, 9 and 42 and json lengths 10, 20 and 30 give "3:42:60". An empty set gives
   * "0:0:0" because COALESCE turns the NULL aggregates into 0. The stamp changes only when one of
   * those three parts changes.
   */
  public override fun searchStamp(): String {
    val _sql: String =
        "SELECT COUNT(*) || ':' || COALESCE(MAX(at), 0) || ':' || COALESCE(SUM(LENGTH(json)), 0) FROM flow_entities WHERE deleted = 0 AND type IN ('flow', 'card')"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // An aggregate without GROUP BY always yields exactly one row, so step() returns true and
        // the error branch is not reached by this query. The concatenated value is text, so it is
        // read with getText.
        if (_stmt.step()) {
          val _result: String
          _result = _stmt.getText(0)
          _result
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'kotlin.String'.")
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the type, id and json of every non-deleted row of the six listed types. A fresh list is
   * emitted whenever flow_entities changes. Events and any other types are left out, and rows come
   * back in no fixed order.
   */
  public override fun observe(): Flow<List<FlowRow>> {
    val _sql: String =
        "SELECT type, id, json FROM flow_entities WHERE deleted = 0 AND type IN ('flow','card','activity','task','attachment','link')"
    // createFlow reruns the block each time Room reports that flow_entities has been written. The
    // false argument runs each query without a transaction.
    return createFlow(__db, false, arrayOf("flow_entities")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<FlowRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowRow
          val _tmpType: String
          // The select list is explicit here, so columns are read by position: 0 is type, 1 is id
          // and 2 is json. Editing the SELECT means updating these indexes.
          _tmpType = _stmt.getText(0)
          val _tmpId: String
          _tmpId = _stmt.getText(1)
          val _tmpJson: String
          _tmpJson = _stmt.getText(2)
          _item = FlowRow(_tmpType,_tmpId,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The same flow value is matched as a card's parent both directly and through the flow's
   * remoteId, which the scalar subquery finds via f.id. If the flow has no remoteId or no row,
   * that subquery yields NULL and only the local id can match. Example: flow F has remoteId R and
   * card C has parent R and remoteId CR. Events whose parent is C or CR are then returned.
   */
  public override fun observeEvents(flow: String): Flow<List<FlowRow>> {
    // Events whose parent card belongs to the flow, matching cards and flow by local or remote id
    val _sql: String =
        "SELECT e.type, e.id, e.json FROM flow_entities e WHERE e.type = 'event' AND e.deleted = 0\n        AND e.parent IN (SELECT c.id FROM flow_entities c WHERE c.type = 'card' AND c.parent IN\n        (?, (SELECT f.remoteId FROM flow_entities f WHERE f.type = 'flow' AND f.id = ?))\n        UNION SELECT c.remoteId FROM flow_entities c WHERE c.type = 'card' AND c.remoteId IS NOT NULL\n        AND c.parent IN (?, (SELECT f.remoteId FROM flow_entities f WHERE f.type = 'flow' AND f.id = ?)))"
    // Only flow_entities is watched. Cards, flows and events all live in that table, so any change
    // that could alter the result triggers a re-query.
    return createFlow(__db, false, arrayOf("flow_entities")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // All four placeholders receive the same flow string. Two stand for the direct parent
        // match and two feed the f.id lookups, one for each side of the UNION.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, flow)
        _argIndex = 2
        _stmt.bindText(_argIndex, flow)
        _argIndex = 3
        _stmt.bindText(_argIndex, flow)
        _argIndex = 4
        _stmt.bindText(_argIndex, flow)
        val _result: MutableList<FlowRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowRow
          val _tmpType: String
          _tmpType = _stmt.getText(0)
          val _tmpId: String
          _tmpId = _stmt.getText(1)
          val _tmpJson: String
          _tmpJson = _stmt.getText(2)
          _item = FlowRow(_tmpType,_tmpId,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For each live card, emits its ids, parent, summary, the number of its live events and wonAt.
   * wonAt is the latest at among its live events of kind stage_changed, won or closed_won. Events
   * are tied to the card by either its id or its remoteId. Example: events at 3 (won) and 7 (note)
   * give events = 2 and wonAt = 3. A card with no remoteId matches on its local id only.
   */
  public override fun observeMetrics(): Flow<List<FlowMetricRow>> {
    val _sql: String =
        "SELECT c.id, c.remoteId, c.parent, c.summary,\n        (SELECT COUNT(*) FROM flow_entities e WHERE e.type = 'event' AND e.deleted = 0\n            AND (e.parent = c.id OR e.parent = c.remoteId)) AS events,\n        (SELECT MAX(e.at) FROM flow_entities e WHERE e.type = 'event' AND e.deleted = 0\n            AND (e.parent = c.id OR e.parent = c.remoteId)\n            AND e.kind IN ('stage_changed', 'won', 'closed_won')) AS wonAt\n        FROM flow_entities c WHERE c.type = 'card' AND c.deleted = 0"
    return createFlow(__db, false, arrayOf("flow_entities")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<FlowMetricRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowMetricRow
          val _tmpId: String
          // The select list is explicit, so columns are read by position 0 to 5 in the SELECT's
          // order. Here 4 is the event count and 5 is wonAt.
          _tmpId = _stmt.getText(0)
          val _tmpRemoteId: String?
          if (_stmt.isNull(1)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(1)
          }
          val _tmpParent: String?
          if (_stmt.isNull(2)) {
            _tmpParent = null
          } else {
            _tmpParent = _stmt.getText(2)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(3)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(3)
          }
          val _tmpEvents: Int
          // COUNT(*) is never NULL; a card with no events gives 0. It is read as a long and
          // narrowed to Int.
          _tmpEvents = _stmt.getLong(4).toInt()
          // MAX over no matching events is NULL. A card with no qualifying event kind therefore
          // gets a null wonAt rather than 0.
          val _tmpWonAt: Long?
          if (_stmt.isNull(5)) {
            _tmpWonAt = null
          } else {
            _tmpWonAt = _stmt.getLong(5)
          }
          _item = FlowMetricRow(_tmpId,_tmpRemoteId,_tmpParent,_tmpSummary,_tmpEvents,_tmpWonAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every stored preference and re-queries whenever flow_preferences is written. No ORDER BY
   * is applied.
   */
  public override fun observePreferences(): Flow<List<FlowPreference>> {
    val _sql: String = "SELECT * FROM flow_preferences"
    return createFlow(__db, false, arrayOf("flow_preferences")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<FlowPreference> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowPreference
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _item = FlowPreference(_tmpId,_tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one preference by id on a read-only connection. It returns null when no row matches;
   * if several match, only the first row stepped is used.
   */
  public override fun preference(id: String): FlowPreference? {
    val _sql: String = "SELECT * FROM flow_preferences WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: FlowPreference?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = FlowPreference(_tmpId,_tmpJson)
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
   * Emits the whole outbox in rowid order, acknowledged operations included. It re-queries on
   * every outbox write. Because putOperation upserts, an operation that is re-saved keeps its
   * place in this order.
   */
  public override fun observeOperations(): Flow<List<OutboxOperation>> {
    val _sql: String = "SELECT * FROM outbox ORDER BY rowid"
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are located by name, so the SELECT * order need not match OutboxOperation's
        // parameter order.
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
          // The three scope columns are folded back into one AccountScope, mirroring how bind
          // flattened it into positions 18 to 20.
          val _tmpScope: AccountScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
          // Constructor order differs from column order: scope comes first here, while its columns
          // come last in the table. Arguments are matched by the local names above, not by index.
          _item =
              OutboxOperation(_tmpScope,_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpCommand,_tmpSequence,_tmpPayload,_tmpBodyRef,_tmpBaseHash,_tmpDependsOn,_tmpSaveSessionId,_tmpDeviceId,_tmpState,_tmpAttempt,_tmpRetryAt,_tmpEnvelope,_tmpEnvelopeHash,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every operation whose state is not 'acknowledged', oldest rowid first. Every other
   * state string, including any failure or retry state, stays in this list. The result is a
   * one-shot snapshot rather than a Flow.
   */
  public override fun pending(): List<OutboxOperation> {
    val _sql: String = "SELECT * FROM outbox WHERE state != 'acknowledged' ORDER BY rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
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
          _item =
              OutboxOperation(_tmpScope,_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpCommand,_tmpSequence,_tmpPayload,_tmpBodyRef,_tmpBaseHash,_tmpDependsOn,_tmpSaveSessionId,_tmpDeviceId,_tmpState,_tmpAttempt,_tmpRetryAt,_tmpEnvelope,_tmpEnvelopeHash,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one outbox operation by operationId. It returns null when none exists; if several rows
   * match, only the first one stepped is returned.
   */
  public override fun operation(id: String): OutboxOperation? {
    val _sql: String = "SELECT * FROM outbox WHERE operationId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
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
        val _result: OutboxOperation?
        if (_stmt.step()) {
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
          _result =
              OutboxOperation(_tmpScope,_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpCommand,_tmpSequence,_tmpPayload,_tmpBodyRef,_tmpBaseHash,_tmpDependsOn,_tmpSaveSessionId,_tmpDeviceId,_tmpState,_tmpAttempt,_tmpRetryAt,_tmpEnvelope,_tmpEnvelopeHash,_tmpLastError)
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
   * Returns the acknowledged operations that match one entity type, entity id and command, in
   * rowid order. Entities or commands with no acknowledged operation give an empty list.
   */
  public override fun acknowledged(type: String, id: String, command: String): List<OutboxOperation> {
    val _sql: String =
        "SELECT * FROM outbox WHERE entityType = ? AND entityId = ? AND command = ? AND state = 'acknowledged' ORDER BY rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, command)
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
          _item =
              OutboxOperation(_tmpScope,_tmpOperationId,_tmpEntityType,_tmpEntityId,_tmpCommand,_tmpSequence,_tmpPayload,_tmpBodyRef,_tmpBaseHash,_tmpDependsOn,_tmpSaveSessionId,_tmpDeviceId,_tmpState,_tmpAttempt,_tmpRetryAt,_tmpEnvelope,_tmpEnvelopeHash,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns non-deleted rows of one type, in no fixed order. A type with no live rows, or an
   * unknown type string, gives an empty list.
   */
  public override fun live(type: String): List<FlowEntity> {
    val _sql: String = "SELECT * FROM flow_entities WHERE type = ? AND deleted = 0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfParent: Int = getColumnIndexOrThrow(_stmt, "parent")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _result: MutableList<FlowEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpParent: String?
          if (_stmt.isNull(_columnIndexOfParent)) {
            _tmpParent = null
          } else {
            _tmpParent = _stmt.getText(_columnIndexOfParent)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpConfirmed: String?
          if (_stmt.isNull(_columnIndexOfConfirmed)) {
            _tmpConfirmed = null
          } else {
            _tmpConfirmed = _stmt.getText(_columnIndexOfConfirmed)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          _item =
              FlowEntity(_tmpType,_tmpId,_tmpRemoteId,_tmpJson,_tmpTail,_tmpDeleted,_tmpParent,_tmpKind,_tmpAt,_tmpConfirmed,_tmpSummary)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds rows of one type whose remoteId or local id equals the given value, deleted ones
   * included. Example: byRemote("card", "X") returns a card with remoteId X and also a card whose
   * local id is X. A list is returned because both can exist.
   */
  public override fun byRemote(type: String, remote: String): List<FlowEntity> {
    val _sql: String = "SELECT * FROM flow_entities WHERE type = ? AND (remoteId = ? OR id = ?)"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, remote)
        _argIndex = 3
        _stmt.bindText(_argIndex, remote)
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfParent: Int = getColumnIndexOrThrow(_stmt, "parent")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _result: MutableList<FlowEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpParent: String?
          if (_stmt.isNull(_columnIndexOfParent)) {
            _tmpParent = null
          } else {
            _tmpParent = _stmt.getText(_columnIndexOfParent)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpConfirmed: String?
          if (_stmt.isNull(_columnIndexOfConfirmed)) {
            _tmpConfirmed = null
          } else {
            _tmpConfirmed = _stmt.getText(_columnIndexOfConfirmed)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          _item =
              FlowEntity(_tmpType,_tmpId,_tmpRemoteId,_tmpJson,_tmpTail,_tmpDeleted,_tmpParent,_tmpKind,_tmpAt,_tmpConfirmed,_tmpSummary)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the local id of any row, of any type, whose remoteId equals the value. It returns null
   * when none matches. With LIMIT 1 and no ORDER BY, the query does not fix which row wins if
   * several types share one remoteId.
   */
  public override fun localId(remote: String): String? {
    val _sql: String = "SELECT id FROM flow_entities WHERE remoteId = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remote)
        val _result: String?
        if (_stmt.step()) {
          // The result column is checked with isNull before reading, so a NULL value comes back as
          // null just as a missing row does.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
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
   * Returns live rows of one type whose parent is in the list. The IN clause gets one placeholder
   * per parent. Example: parents ["a", "b"] give "parent IN (?,?)" with type bound at 1, "a" at 2
   * and "b" at 3.
   */
  public override fun children(type: String, parents: List<String>): List<FlowEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM flow_entities WHERE type = ? AND deleted = 0 AND parent IN (")
    val _inputSize: Int = parents.size
    // An empty list writes no placeholders. SQLite accepts the resulting empty IN () and it
    // matches nothing, so children(type, emptyList()) returns an empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        // Binding starts at 2 because parameter 1 is already taken by type. The loop advances one
        // index per parent, in list order.
        _argIndex = 2
        for (_item: String in parents) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfParent: Int = getColumnIndexOrThrow(_stmt, "parent")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _result: MutableList<FlowEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: FlowEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpParent: String?
          if (_stmt.isNull(_columnIndexOfParent)) {
            _tmpParent = null
          } else {
            _tmpParent = _stmt.getText(_columnIndexOfParent)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpConfirmed: String?
          if (_stmt.isNull(_columnIndexOfConfirmed)) {
            _tmpConfirmed = null
          } else {
            _tmpConfirmed = _stmt.getText(_columnIndexOfConfirmed)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          _item_1 =
              FlowEntity(_tmpType,_tmpId,_tmpRemoteId,_tmpJson,_tmpTail,_tmpDeleted,_tmpParent,_tmpKind,_tmpAt,_tmpConfirmed,_tmpSummary)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row, of any type and deleted or not, whose tail is one of the given strings.
   * Rows with a NULL tail never match. An empty list yields an empty IN () and so an empty result.
   */
  public override fun byTail(tails: List<String>): List<FlowEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM flow_entities WHERE tail IN (")
    val _inputSize: Int = tails.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are numbered from 1 here because the tails list is the only input.
        for (_item: String in tails) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfParent: Int = getColumnIndexOrThrow(_stmt, "parent")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _result: MutableList<FlowEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: FlowEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpParent: String?
          if (_stmt.isNull(_columnIndexOfParent)) {
            _tmpParent = null
          } else {
            _tmpParent = _stmt.getText(_columnIndexOfParent)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpConfirmed: String?
          if (_stmt.isNull(_columnIndexOfConfirmed)) {
            _tmpConfirmed = null
          } else {
            _tmpConfirmed = _stmt.getText(_columnIndexOfConfirmed)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          _item_1 =
              FlowEntity(_tmpType,_tmpId,_tmpRemoteId,_tmpJson,_tmpTail,_tmpDeleted,_tmpParent,_tmpKind,_tmpAt,_tmpConfirmed,_tmpSummary)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one row by type and local id, deleted or not. It returns null if nothing matches; if
   * several rows match, only the first one stepped is used.
   */
  public override fun row(type: String, id: String): FlowEntity? {
    val _sql: String = "SELECT * FROM flow_entities WHERE type = ? AND id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfParent: Int = getColumnIndexOrThrow(_stmt, "parent")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _result: FlowEntity?
        if (_stmt.step()) {
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpParent: String?
          if (_stmt.isNull(_columnIndexOfParent)) {
            _tmpParent = null
          } else {
            _tmpParent = _stmt.getText(_columnIndexOfParent)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpConfirmed: String?
          if (_stmt.isNull(_columnIndexOfConfirmed)) {
            _tmpConfirmed = null
          } else {
            _tmpConfirmed = _stmt.getText(_columnIndexOfConfirmed)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          _result =
              FlowEntity(_tmpType,_tmpId,_tmpRemoteId,_tmpJson,_tmpTail,_tmpDeleted,_tmpParent,_tmpKind,_tmpAt,_tmpConfirmed,_tmpSummary)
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
   * Returns soft-deleted flows and cards, meaning those with deleted = 1. Other types are never
   * listed here, even when deleted. Rows removed through remove() are gone entirely and cannot
   * appear.
   */
  public override fun trashed(): List<FlowEntity> {
    val _sql: String =
        "SELECT * FROM flow_entities WHERE deleted = 1 AND type IN ('flow', 'card')"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfTail: Int = getColumnIndexOrThrow(_stmt, "tail")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfParent: Int = getColumnIndexOrThrow(_stmt, "parent")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _result: MutableList<FlowEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlowEntity
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpTail: String?
          if (_stmt.isNull(_columnIndexOfTail)) {
            _tmpTail = null
          } else {
            _tmpTail = _stmt.getText(_columnIndexOfTail)
          }
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpParent: String?
          if (_stmt.isNull(_columnIndexOfParent)) {
            _tmpParent = null
          } else {
            _tmpParent = _stmt.getText(_columnIndexOfParent)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpConfirmed: String?
          if (_stmt.isNull(_columnIndexOfConfirmed)) {
            _tmpConfirmed = null
          } else {
            _tmpConfirmed = _stmt.getText(_columnIndexOfConfirmed)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          _item =
              FlowEntity(_tmpType,_tmpId,_tmpRemoteId,_tmpJson,_tmpTail,_tmpDeleted,_tmpParent,_tmpKind,_tmpAt,_tmpConfirmed,_tmpSummary)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up the mapping for one entity type and local id. Only those two columns are matched: the
   * scope columns are read back but do not filter, so a mapping from any scope can be returned. It
   * returns null when none exists.
   */
  public override fun mapping(type: String, id: String): IdMapping? {
    val _sql: String = "SELECT * FROM id_map WHERE entityType = ? AND localId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
        val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
        val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
        val _result: IdMapping?
        if (_stmt.step()) {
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
          _result =
              IdMapping(_tmpScope,_tmpEntityType,_tmpLocalId,_tmpRemoteId)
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
   * Returns the highest stored sequence among all outbox operations for one entity, acknowledged
   * ones included. It returns null when the entity has no operations.
   */
  public override fun sequence(type: String, id: String): Long? {
    val _sql: String =
        "SELECT MAX(sequence) FROM outbox WHERE entityType = ? AND entityId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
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
   * Fetches the receipt for one operationId. It returns null when no receipt has been stored, and
   * rebuilds the scope from its three columns.
   */
  public override fun receipt(id: String): OperationReceipt? {
    val _sql: String = "SELECT * FROM operation_receipts WHERE operationId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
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
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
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
          _result =
              OperationReceipt(_tmpScope,_tmpOperationId,_tmpResult,_tmpRemoteId,_tmpContentHash,_tmpSequence,_tmpReceivedAt)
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
   * Deletes the row outright instead of setting deleted = 1. After this, the row no longer appears
   * in trashed, rows or byRemote, and collectors watching flow_entities are re-queried once the
   * transaction commits.
   */
  public override fun remove(type: String, id: String): Unit {
    val _sql: String = "DELETE FROM flow_entities WHERE type = ? AND id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // A single step() runs the DELETE. A type and id that match nothing delete nothing and
        // raise no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because this class needs no type converters: every column is text, a
     * long, or the Boolean mapped by hand to 1 or 0.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
