/*
 * Stores and reads tasks, task projects and task history in three tables (task_rows,
 * task_projects, task_history) through Room's SQLite driver API. Writes go through one insert
 * adapter per entity, built once in init. Each adapter binds an entity's fields, including its
 * AccountScope spread over three text columns, to an INSERT OR REPLACE statement run in a write
 * transaction. Reads come two ways: the observe methods return Flows that createFlow re-runs
 * whenever their table changes, and tasks, task, projects and project run once and block the
 * caller. Every reader finds columns by name, turns stored integers back into booleans and
 * rebuilds the AccountScope, so the adapters' bind order, the SQL column lists and the readers'
 * column names must all change together.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements TasksDao against a single RoomDatabase. The database and the three insert adapters
 * are assigned once in init and never reassigned, so every call on one instance shares the same
 * prepared-query definitions and the same database.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class TasksDao_Impl(
  __db: RoomDatabase,
) : TasksDao {
  /**
   * Database that every write, one-shot read and Flow in this class runs against; copied from the
   * constructor parameter of the same name in init.
   */
  private val __db: RoomDatabase

  /**
   * Writes TaskRow values into task_rows; built once and reused by every putTask call.
   */
  private val __insertAdapterOfTaskRow: EntityInsertAdapter<TaskRow>

  /**
   * Writes ProjectRow values into task_projects; reused by every putProject call.
   */
  private val __insertAdapterOfProjectRow: EntityInsertAdapter<ProjectRow>

  /**
   * Writes TaskHistoryRow values into task_history; reused by every putHistory call.
   */
  private val __insertAdapterOfTaskHistoryRow: EntityInsertAdapter<TaskHistoryRow>
  /**
   * Builds the three adapters. In each one the column list, the VALUES placeholders and the
   * 1-based indices in bind must line up one to one. Adding or moving a column means changing all
   * three, or values land in the wrong columns without any error.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE means a row that collides with a stored row on a primary or unique key
    // replaces that row instead of failing. Calling putTask again for such a row therefore
    // overwrites it rather than throwing.
    this.__insertAdapterOfTaskRow = object : EntityInsertAdapter<TaskRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `task_rows` (`id`,`remoteId`,`json`,`bodyRef`,`sequence`,`acknowledgedSequence`,`tailOperationId`,`syncStatus`,`archived`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Twelve placeholders in order: 1 id, 2 remoteId, 3 json, 4 bodyRef, 5 sequence, 6
      // acknowledgedSequence, 7 tailOperationId, 8 syncStatus, 9 archived, 10 to 12 the scope's
      // accountUserId, environmentId and dataEpoch.
      protected override fun bind(statement: SQLiteStatement, entity: TaskRow) {
        statement.bindText(1, entity.id)
        // remoteId is the first nullable field; bindText takes a non-null String, so a null must
        // be bound explicitly as SQL NULL.
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpRemoteId)
        }
        statement.bindText(3, entity.json)
        statement.bindText(4, entity.bodyRef)
        statement.bindLong(5, entity.sequence)
        statement.bindLong(6, entity.acknowledgedSequence)
        // tailOperationId is nullable too, handled the same way at index 7.
        val _tmpTailOperationId: String? = entity.tailOperationId
        if (_tmpTailOperationId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpTailOperationId)
        }
        statement.bindText(8, entity.syncStatus)
        // Booleans are stored as integers: true becomes 1 and false becomes 0. Readers turn any
        // nonzero value back into true.
        statement.bindLong(9, if (entity.archived) 1L else 0L)
        // AccountScope has no column of its own. Its three strings fill columns 10, 11 and 12 in
        // this order, and every reader rebuilds it from those same three columns.
        val _tmpScope: AccountScope = entity.scope
        statement.bindText(10, _tmpScope.accountUserId)
        statement.bindText(11, _tmpScope.environmentId)
        statement.bindText(12, _tmpScope.dataEpoch)
      }
    }
    // Uses the same replace-on-conflict rule for task_projects. The column set differs from
    // task_rows: there is no bodyRef and there is an extra pinned flag, which still gives twelve
    // columns.
    this.__insertAdapterOfProjectRow = object : EntityInsertAdapter<ProjectRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `task_projects` (`id`,`remoteId`,`json`,`sequence`,`acknowledgedSequence`,`tailOperationId`,`syncStatus`,`archived`,`pinned`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indices shift against the task layout because bodyRef is missing. sequence is 4,
      // acknowledgedSequence is 5, tailOperationId is 6, syncStatus is 7, archived is 8 and pinned
      // is 9. Copying bind lines from the task adapter would misplace every value after id and
      // remoteId.
      protected override fun bind(statement: SQLiteStatement, entity: ProjectRow) {
        statement.bindText(1, entity.id)
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpRemoteId)
        }
        statement.bindText(3, entity.json)
        statement.bindLong(4, entity.sequence)
        statement.bindLong(5, entity.acknowledgedSequence)
        val _tmpTailOperationId: String? = entity.tailOperationId
        if (_tmpTailOperationId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTailOperationId)
        }
        statement.bindText(7, entity.syncStatus)
        statement.bindLong(8, if (entity.archived) 1L else 0L)
        // pinned is stored as 1 or 0; observeProjects sorts on this column.
        statement.bindLong(9, if (entity.pinned) 1L else 0L)
        val _tmpScope: AccountScope = entity.scope
        statement.bindText(10, _tmpScope.accountUserId)
        statement.bindText(11, _tmpScope.environmentId)
        statement.bindText(12, _tmpScope.dataEpoch)
      }
    }
    // History rows have nine columns and no nullable fields, so every value is bound directly. OR
    // REPLACE applies here as well, so a second putHistory that collides on a key overwrites the
    // earlier entry.
    this.__insertAdapterOfTaskHistoryRow = object : EntityInsertAdapter<TaskHistoryRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `task_history` (`id`,`taskId`,`at`,`kind`,`snapshot`,`bodyRef`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskHistoryRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.taskId)
        // at is bound as a 64-bit integer and read back with getLong, so values keep their full
        // range. observeHistory orders by it.
        statement.bindLong(3, entity.at)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.snapshot)
        statement.bindText(6, entity.bodyRef)
        // Scope strings fill columns 7 to 9 here, matching the last three names in this adapter's
        // column list.
        val _tmpScope: AccountScope = entity.scope
        statement.bindText(7, _tmpScope.accountUserId)
        statement.bindText(8, _tmpScope.environmentId)
        statement.bindText(9, _tmpScope.dataEpoch)
      }
    }
  }

  /**
   * Runs the insert with isReadOnly false and inTransaction true, blocking the calling thread
   * until it finishes. Once the write commits, any Flow from observeTasks is re-run because
   * task_rows was written.
   */
  public override fun putTask(row: TaskRow): Unit = performBlocking(__db, false, true) { _connection
      ->
    __insertAdapterOfTaskRow.insert(_connection, row)
  }

  /**
   * Same write path for task_projects; a committed insert makes observeProjects emit a fresh list.
   */
  public override fun putProject(row: ProjectRow): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfProjectRow.insert(_connection, row)
  }

  /**
   * Same write path for task_history; a committed insert makes observeHistory emit a fresh list.
   */
  public override fun putHistory(row: TaskHistoryRow): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfTaskHistoryRow.insert(_connection, row)
  }

  /**
   * Returns a Flow that queries task_rows on collection and again each time that table is
   * invalidated, emitting the whole table as a new list every time. With no ORDER BY, row order is
   * whatever SQLite returns and is not guaranteed to be stable.
   */
  public override fun observeTasks(): Flow<List<TaskRow>> = createFlow(__db, false,
      arrayOf("task_rows")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM task_rows")
    // The finally block closes the statement even when mapping throws, for example when
    // getColumnIndexOrThrow cannot find a column.
    try {
      // Column positions are looked up by name once per query, not once per row, so SELECT * works
      // whatever the physical column order is. A renamed column that is not renamed here fails at
      // query time, not at compile time.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt,
          "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // An empty table yields an empty list, never null.
      val _result: MutableList<TaskRow> = mutableListOf()
      // step moves to the next row and returns false after the last one, which ends the loop.
      while (_stmt.step()) {
        val _item: TaskRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        // Nullable columns are checked with isNull before reading. Non-null columns are read
        // straight with getText, which relies on the table never holding NULL there.
        val _tmpRemoteId: String?
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
        }
        val _tmpJson: String
        _tmpJson = _stmt.getText(_columnIndexOfJson)
        val _tmpBodyRef: String
        _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        val _tmpSequence: Long
        _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
        val _tmpAcknowledgedSequence: Long
        _tmpAcknowledgedSequence = _stmt.getLong(_columnIndexOfAcknowledgedSequence)
        // tailOperationId gets the same null check as remoteId, so a stored NULL becomes a Kotlin
        // null.
        val _tmpTailOperationId: String?
        if (_stmt.isNull(_columnIndexOfTailOperationId)) {
          _tmpTailOperationId = null
        } else {
          _tmpTailOperationId = _stmt.getText(_columnIndexOfTailOperationId)
        }
        val _tmpSyncStatus: String
        _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
        val _tmpArchived: Boolean
        val _tmp: Int
        // The integer is read as a Long, narrowed to Int and compared with zero. A stored 1 gives
        // true and a stored 0 gives false.
        _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
        _tmpArchived = _tmp != 0
        val _tmpScope: AccountScope
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        // The scope is rebuilt from the three columns in the same order the adapter wrote them:
        // accountUserId, environmentId, dataEpoch.
        _tmpScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // Arguments are positional and follow the TaskRow constructor, with scope first, not the
        // table's column order. Reordering the constructor parameters requires reordering these
        // arguments.
        _item =
            TaskRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpJson,_tmpBodyRef,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpSyncStatus,_tmpArchived)
        _result.add(_item)
      }
      // The finished list is the block's result; createFlow emits it as one value.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Re-runs on every change to task_projects. ORDER BY pinned DESC puts rows with pinned 1 before
   * rows with 0. For example, A with pinned 0 and B with pinned 1 come out as B then A. Order
   * within each group is unspecified.
   */
  public override fun observeProjects(): Flow<List<ProjectRow>> = createFlow(__db, false,
      arrayOf("task_projects")) { _connection ->
    val _stmt: SQLiteStatement =
        _connection.prepare("SELECT * FROM task_projects ORDER BY pinned DESC")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt,
          "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      // pinned is the one column read here that task rows lack.
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<ProjectRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: ProjectRow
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
        val _tmpSyncStatus: String
        _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
        val _tmpArchived: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
        _tmpArchived = _tmp != 0
        val _tmpPinned: Boolean
        // pinned uses its own temporary, _tmp_1, because _tmp already holds archived within the
        // same loop body.
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
        _tmpPinned = _tmp_1 != 0
        val _tmpScope: AccountScope
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        _tmpScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // Positional arguments follow the ProjectRow constructor: scope, id, remoteId, json,
        // sequence, acknowledgedSequence, tailOperationId, syncStatus, archived, pinned.
        _item =
            ProjectRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpJson,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpSyncStatus,_tmpArchived,_tmpPinned)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits history sorted by at, largest first. Stored values 100, 300 and 200 come out as 300,
   * 200, 100. Rows with equal at have no defined order between them.
   */
  public override fun observeHistory(): Flow<List<TaskHistoryRow>> = createFlow(__db, false,
      arrayOf("task_history")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM task_history ORDER BY at DESC")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
      val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfSnapshot: Int = getColumnIndexOrThrow(_stmt, "snapshot")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<TaskHistoryRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: TaskHistoryRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTaskId: String
        _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
        val _tmpAt: Long
        // at is kept as a Long, the same width it was bound with.
        _tmpAt = _stmt.getLong(_columnIndexOfAt)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpSnapshot: String
        _tmpSnapshot = _stmt.getText(_columnIndexOfSnapshot)
        val _tmpBodyRef: String
        _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
        val _tmpScope: AccountScope
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        _tmpScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        // Rebuilt in TaskHistoryRow constructor order, scope first, so taskId sits third even
        // though it is the second column.
        _item =
            TaskHistoryRow(_tmpScope,_tmpId,_tmpTaskId,_tmpAt,_tmpKind,_tmpSnapshot,_tmpBodyRef)
        _result.add(_item)
      }
      // As in the other observers, the list becomes one emission and is rebuilt in full on the
      // next invalidation.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * One-shot read of every task, with isReadOnly true and no transaction, blocking the caller. The
   * mapping copies observeTasks line for line, so a change to one must be mirrored in the other.
   */
  public override fun tasks(): List<TaskRow> = performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM task_rows")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt,
          "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<TaskRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: TaskRow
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
        val _tmpBodyRef: String
        _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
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
        val _tmpSyncStatus: String
        _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
        val _tmpArchived: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
        _tmpArchived = _tmp != 0
        val _tmpScope: AccountScope
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        _tmpScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item =
            TaskRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpJson,_tmpBodyRef,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpSyncStatus,_tmpArchived)
        _result.add(_item)
      }
      // Returns an empty list when the table has no rows.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up a single task by id and returns null when no row matches.
   */
  public override fun task(id: String): TaskRow? = performBlocking(__db, true, false) { _connection
      ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM task_rows WHERE id = ?")
    try {
      var _argIndex: Int = 1
      // Index 1 is the only placeholder, the one in WHERE id = ?.
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
      val _columnIndexOfBodyRef: Int = getColumnIndexOrThrow(_stmt, "bodyRef")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt,
          "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // Only one step is taken, so only the first matching row is mapped and any further matches
      // are not read.
      val _result: TaskRow?
      if (_stmt.step()) {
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
        val _tmpBodyRef: String
        _tmpBodyRef = _stmt.getText(_columnIndexOfBodyRef)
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
        val _tmpSyncStatus: String
        _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
        val _tmpArchived: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
        _tmpArchived = _tmp != 0
        val _tmpScope: AccountScope
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        _tmpScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _result =
            TaskRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpJson,_tmpBodyRef,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpSyncStatus,_tmpArchived)
      } else {
        // No match gives null rather than an exception.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * One-shot read of all projects. Unlike observeProjects, this query has no ORDER BY, so pinned
   * rows are not guaranteed to come first.
   */
  public override fun projects(): List<ProjectRow> = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM task_projects")
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt,
          "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      val _result: MutableList<ProjectRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: ProjectRow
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
        val _tmpSyncStatus: String
        _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
        val _tmpArchived: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
        _tmpArchived = _tmp != 0
        val _tmpPinned: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
        // pinned is decoded like archived: nonzero means true.
        _tmpPinned = _tmp_1 != 0
        val _tmpScope: AccountScope
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        _tmpScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _item =
            ProjectRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpJson,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpSyncStatus,_tmpArchived,_tmpPinned)
        _result.add(_item)
      }
      // The list is returned whole; an empty table gives an empty list.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up a single project by id and returns null when no row matches.
   */
  public override fun project(id: String): ProjectRow? = performBlocking(__db, true, false) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM task_projects WHERE id = ?")
    try {
      var _argIndex: Int = 1
      // Binds the id argument to the lone placeholder.
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
      val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
      val _columnIndexOfAcknowledgedSequence: Int = getColumnIndexOrThrow(_stmt,
          "acknowledgedSequence")
      val _columnIndexOfTailOperationId: Int = getColumnIndexOrThrow(_stmt, "tailOperationId")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
      val _columnIndexOfAccountUserId: Int = getColumnIndexOrThrow(_stmt, "accountUserId")
      val _columnIndexOfEnvironmentId: Int = getColumnIndexOrThrow(_stmt, "environmentId")
      val _columnIndexOfDataEpoch: Int = getColumnIndexOrThrow(_stmt, "dataEpoch")
      // As in task, only the first row produced by step is mapped.
      val _result: ProjectRow?
      if (_stmt.step()) {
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
        val _tmpSyncStatus: String
        _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
        val _tmpArchived: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
        _tmpArchived = _tmp != 0
        val _tmpPinned: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
        // pinned is read here too, so the returned ProjectRow carries both flags.
        _tmpPinned = _tmp_1 != 0
        val _tmpScope: AccountScope
        val _tmpAccountUserId: String
        _tmpAccountUserId = _stmt.getText(_columnIndexOfAccountUserId)
        val _tmpEnvironmentId: String
        _tmpEnvironmentId = _stmt.getText(_columnIndexOfEnvironmentId)
        val _tmpDataEpoch: String
        _tmpDataEpoch = _stmt.getText(_columnIndexOfDataEpoch)
        _tmpScope = AccountScope(_tmpAccountUserId,_tmpEnvironmentId,_tmpDataEpoch)
        _result =
            ProjectRow(_tmpScope,_tmpId,_tmpRemoteId,_tmpJson,_tmpSequence,_tmpAcknowledgedSequence,_tmpTailOperationId,_tmpSyncStatus,_tmpArchived,_tmpPinned)
      } else {
        // Absent id gives null.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes by id in a write transaction. If no row has that id, nothing changes and no error is
   * raised. A delete of a matching row invalidates task_rows, so observeTasks re-emits.
   */
  public override fun deleteTask(id: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM task_rows WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step runs the DELETE to completion. Its Boolean result is not used because a
      // DELETE returns no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same delete pattern for task_projects; a removed row makes observeProjects re-emit.
   */
  public override fun deleteProject(id: String): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM task_projects WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // One step executes the DELETE; the statement is closed in finally whether it succeeds or
      // throws.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Holds the converter list on the class rather than on instances.
   */
  public companion object {
    /**
     * Empty because every field maps straight to text or an integer, and booleans are handled
     * inline as 1 or 0, so no type converter classes are needed.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
