package com.alrerix.android.flows

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
internal class FlowsDatabase_Impl : FlowsDatabase() {
  private val _flowsDao: Lazy<FlowsDao> = lazy {
    FlowsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "56c1b934257588ef1b05168fb456b18e", "f5a9fb8374538f66b420a415950d6914") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flow_entities` (`type` TEXT NOT NULL, `id` TEXT NOT NULL, `remoteId` TEXT, `json` TEXT NOT NULL, `tail` TEXT, `deleted` INTEGER NOT NULL, `parent` TEXT, `kind` TEXT, `at` INTEGER NOT NULL DEFAULT 0, `confirmed` TEXT, `summary` TEXT, PRIMARY KEY(`type`, `id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_flow_entities_type_parent` ON `flow_entities` (`type`, `parent`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flow_preferences` (`id` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`operationId` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `command` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `payload` TEXT NOT NULL, `bodyRef` TEXT, `baseHash` TEXT, `dependsOn` TEXT NOT NULL, `saveSessionId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `state` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `retryAt` INTEGER NOT NULL, `envelope` TEXT, `envelopeHash` TEXT, `lastError` TEXT, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `operationId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `id_map` (`entityType` TEXT NOT NULL, `localId` TEXT NOT NULL, `remoteId` TEXT NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `entityType`, `localId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `operation_receipts` (`operationId` TEXT NOT NULL, `result` TEXT NOT NULL, `remoteId` TEXT NOT NULL, `contentHash` TEXT, `sequence` INTEGER NOT NULL, `receivedAt` INTEGER NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `operationId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '56c1b934257588ef1b05168fb456b18e')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `flow_entities`")
        connection.execSQL("DROP TABLE IF EXISTS `flow_preferences`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `id_map`")
        connection.execSQL("DROP TABLE IF EXISTS `operation_receipts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsFlowEntities: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFlowEntities.put("type", TableInfo.Column("type", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("tail", TableInfo.Column("tail", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("parent", TableInfo.Column("parent", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("kind", TableInfo.Column("kind", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("at", TableInfo.Column("at", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("confirmed", TableInfo.Column("confirmed", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowEntities.put("summary", TableInfo.Column("summary", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlowEntities: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlowEntities: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFlowEntities.add(TableInfo.Index("index_flow_entities_type_parent", false,
            listOf("type", "parent"), listOf("ASC", "ASC")))
        val _infoFlowEntities: TableInfo = TableInfo("flow_entities", _columnsFlowEntities,
            _foreignKeysFlowEntities, _indicesFlowEntities)
        val _existingFlowEntities: TableInfo = read(connection, "flow_entities")
        if (!_infoFlowEntities.equals(_existingFlowEntities)) {
          return ValidationResult(false, """
              |flow_entities(com.alrerix.android.flows.FlowEntity).
              | Expected:
              |""".trimMargin() + _infoFlowEntities + """
              |
              | Found:
              |""".trimMargin() + _existingFlowEntities)
        }
        val _columnsFlowPreferences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFlowPreferences.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFlowPreferences.put("json", TableInfo.Column("json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlowPreferences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlowPreferences: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFlowPreferences: TableInfo = TableInfo("flow_preferences",
            _columnsFlowPreferences, _foreignKeysFlowPreferences, _indicesFlowPreferences)
        val _existingFlowPreferences: TableInfo = read(connection, "flow_preferences")
        if (!_infoFlowPreferences.equals(_existingFlowPreferences)) {
          return ValidationResult(false, """
              |flow_preferences(com.alrerix.android.flows.FlowPreference).
              | Expected:
              |""".trimMargin() + _infoFlowPreferences + """
              |
              | Found:
              |""".trimMargin() + _existingFlowPreferences)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("operationId", TableInfo.Column("operationId", "TEXT", true, 4, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("command", TableInfo.Column("command", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("baseHash", TableInfo.Column("baseHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("dependsOn", TableInfo.Column("dependsOn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("saveSessionId", TableInfo.Column("saveSessionId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("retryAt", TableInfo.Column("retryAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("envelope", TableInfo.Column("envelope", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("envelopeHash", TableInfo.Column("envelopeHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox,
            _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return ValidationResult(false, """
              |outbox(com.alrerix.android.local.OutboxOperation).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        val _columnsIdMap: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIdMap.put("entityType", TableInfo.Column("entityType", "TEXT", true, 4, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("localId", TableInfo.Column("localId", "TEXT", true, 5, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIdMap: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIdMap: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIdMap: TableInfo = TableInfo("id_map", _columnsIdMap, _foreignKeysIdMap,
            _indicesIdMap)
        val _existingIdMap: TableInfo = read(connection, "id_map")
        if (!_infoIdMap.equals(_existingIdMap)) {
          return ValidationResult(false, """
              |id_map(com.alrerix.android.local.IdMapping).
              | Expected:
              |""".trimMargin() + _infoIdMap + """
              |
              | Found:
              |""".trimMargin() + _existingIdMap)
        }
        val _columnsOperationReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOperationReceipts.put("operationId", TableInfo.Column("operationId", "TEXT", true,
            4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("result", TableInfo.Column("result", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("contentHash", TableInfo.Column("contentHash", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("accountUserId", TableInfo.Column("accountUserId", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("environmentId", TableInfo.Column("environmentId", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOperationReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOperationReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOperationReceipts: TableInfo = TableInfo("operation_receipts",
            _columnsOperationReceipts, _foreignKeysOperationReceipts, _indicesOperationReceipts)
        val _existingOperationReceipts: TableInfo = read(connection, "operation_receipts")
        if (!_infoOperationReceipts.equals(_existingOperationReceipts)) {
          return ValidationResult(false, """
              |operation_receipts(com.alrerix.android.local.OperationReceipt).
              | Expected:
              |""".trimMargin() + _infoOperationReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingOperationReceipts)
        }
        return ValidationResult(true, null)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "flow_entities",
        "flow_preferences", "outbox", "id_map", "operation_receipts")
  }

  public override fun clearAllTables() {
    super.performClear(false, "flow_entities", "flow_preferences", "outbox", "id_map",
        "operation_receipts")
  }

  protected override
      fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FlowsDao::class, FlowsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): FlowsDao = _flowsDao.value
}
