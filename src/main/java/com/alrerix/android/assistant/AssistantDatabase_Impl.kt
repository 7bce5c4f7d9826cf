package com.alrerix.android.assistant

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
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class AssistantDatabase_Impl : AssistantDatabase() {
  private val _assistantDao: Lazy<AssistantDao> = lazy {
    AssistantDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "1805ec57ee61a9fcab897b5b7feb59b8", "643e3d89bc89be05f18ed6ee60ce2ef7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `threads` (`id` TEXT NOT NULL, `remoteId` TEXT, `title` TEXT NOT NULL, `noteId` TEXT, `engine` TEXT NOT NULL, `permission` TEXT NOT NULL, `draft` TEXT NOT NULL, `draftRef` TEXT, `chips` TEXT NOT NULL, `chipsRef` TEXT, `archived` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `summary` TEXT NOT NULL, `summaryThrough` INTEGER NOT NULL, `settings` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `threadId` TEXT NOT NULL, `role` TEXT NOT NULL, `textRef` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `operationId` TEXT NOT NULL, `metadata` TEXT NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_threadId` ON `messages` (`threadId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `operations` (`id` TEXT NOT NULL, `threadId` TEXT NOT NULL, `kind` TEXT NOT NULL, `payloadRef` TEXT NOT NULL, `state` TEXT NOT NULL, `step` INTEGER NOT NULL, `resultRef` TEXT, `error` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_operations_threadId` ON `operations` (`threadId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `parts` (`ref` TEXT NOT NULL, `partIndex` INTEGER NOT NULL, `text` TEXT NOT NULL, PRIMARY KEY(`ref`, `partIndex`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `preferences` (`name` TEXT NOT NULL, `value` TEXT NOT NULL, `shadow` TEXT, PRIMARY KEY(`name`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1805ec57ee61a9fcab897b5b7feb59b8')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `threads`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `operations`")
        connection.execSQL("DROP TABLE IF EXISTS `parts`")
        connection.execSQL("DROP TABLE IF EXISTS `preferences`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsThreads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsThreads.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("noteId", TableInfo.Column("noteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("engine", TableInfo.Column("engine", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("permission", TableInfo.Column("permission", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("draft", TableInfo.Column("draft", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("draftRef", TableInfo.Column("draftRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("chips", TableInfo.Column("chips", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("chipsRef", TableInfo.Column("chipsRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("summaryThrough", TableInfo.Column("summaryThrough", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsThreads.put("settings", TableInfo.Column("settings", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysThreads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesThreads: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoThreads: TableInfo = TableInfo("threads", _columnsThreads, _foreignKeysThreads, _indicesThreads)
        val _existingThreads: TableInfo = read(connection, "threads")
        if (!_infoThreads.equals(_existingThreads)) {
          return ValidationResult(false, """
              |threads(com.alrerix.android.assistant.AssistantThread).
              | Expected:
              |""".trimMargin() + _infoThreads + """
              |
              | Found:
              |""".trimMargin() + _existingThreads)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("threadId", TableInfo.Column("threadId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("textRef", TableInfo.Column("textRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("operationId", TableInfo.Column("operationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("metadata", TableInfo.Column("metadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_threadId", false, listOf("threadId"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return ValidationResult(false, """
              |messages(com.alrerix.android.assistant.AssistantMessage).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsOperations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOperations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("threadId", TableInfo.Column("threadId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("payloadRef", TableInfo.Column("payloadRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("step", TableInfo.Column("step", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("resultRef", TableInfo.Column("resultRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperations.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOperations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOperations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOperations.add(TableInfo.Index("index_operations_threadId", false, listOf("threadId"),
            listOf("ASC")))
        val _infoOperations: TableInfo = TableInfo("operations", _columnsOperations,
            _foreignKeysOperations, _indicesOperations)
        val _existingOperations: TableInfo = read(connection, "operations")
        if (!_infoOperations.equals(_existingOperations)) {
          return ValidationResult(false, """
              |operations(com.alrerix.android.assistant.AssistantOperation).
              | Expected:
              |""".trimMargin() + _infoOperations + """
              |
              | Found:
              |""".trimMargin() + _existingOperations)
        }
        val _columnsParts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsParts.put("ref", TableInfo.Column("ref", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParts.put("partIndex", TableInfo.Column("partIndex", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParts.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysParts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesParts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoParts: TableInfo = TableInfo("parts", _columnsParts, _foreignKeysParts, _indicesParts)
        val _existingParts: TableInfo = read(connection, "parts")
        if (!_infoParts.equals(_existingParts)) {
          return ValidationResult(false, """
              |parts(com.alrerix.android.assistant.AssistantPart).
              | Expected:
              |""".trimMargin() + _infoParts + """
              |
              | Found:
              |""".trimMargin() + _existingParts)
        }
        val _columnsPreferences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPreferences.put("name", TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreferences.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreferences.put("shadow", TableInfo.Column("shadow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPreferences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPreferences: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPreferences: TableInfo = TableInfo("preferences", _columnsPreferences,
            _foreignKeysPreferences, _indicesPreferences)
        val _existingPreferences: TableInfo = read(connection, "preferences")
        if (!_infoPreferences.equals(_existingPreferences)) {
          return ValidationResult(false, """
              |preferences(com.alrerix.android.assistant.AssistantPreference).
              | Expected:
              |""".trimMargin() + _infoPreferences + """
              |
              | Found:
              |""".trimMargin() + _existingPreferences)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "threads", "messages",
        "operations", "parts", "preferences")
  }

  public override fun clearAllTables() {
    super.performClear(false, "threads", "messages", "operations", "parts", "preferences")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AssistantDao::class, AssistantDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): AssistantDao = _assistantDao.value
}
