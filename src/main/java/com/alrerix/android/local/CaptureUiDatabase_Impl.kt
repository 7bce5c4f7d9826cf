/*
 * Defines the Room database for capture data: it creates four tables (capture projections, capture
 * text stored as numbered parts under a ref, an outbox of commands, and name/value settings),
 * checks that an opened database matches that layout, and hands out one lazily built DAO. Room
 * drives the open delegate while opening a file: createAllTables on a fresh database,
 * onValidateSchema to compare live tables with the expected ones, and onOpen to start invalidation
 * tracking. The same four table names recur in the DDL, the drop list, validation, the tracker and
 * clearAllTables.
 */
package com.alrerix.android.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Renaming or adding a table means updating every place it is listed here together, or validation,
 * tracking and clearing will disagree.
 */
class CaptureUiDatabase_Impl : CaptureUiDatabase() {
  /**
   * Built on the first dao() call and reused afterwards; Kotlin's default lazy is synchronized, so
   * concurrent callers get the same instance.
   */
  private val _captureUiDao: Lazy<CaptureUiDao> = lazy {
    CaptureUiDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 8 with two hashes; the first is the same value createAllTables writes into
    // room_master_table, so the two must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "3e08dea91a590094a763c46186ad8301", "8b8832e82af81de85e9c597d31824f67") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags here must agree with the expectations in
        // onValidateSchema; pause, issue, textRef and segmentsRef are the only nullable columns,
        // and id alone is the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capture_projection` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `state` TEXT NOT NULL, `pause` TEXT, `issue` TEXT, `textRef` TEXT, `duration` INTEGER NOT NULL, `low` INTEGER NOT NULL, `trashed` INTEGER NOT NULL, `metadata` TEXT NOT NULL, `segments` TEXT NOT NULL, `segmentsRef` TEXT, PRIMARY KEY(`id`))")
        // Composite key (ref, part): one ref can own many text rows, one per part number, and
        // inserting the same ref and part twice conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capture_text` (`ref` TEXT NOT NULL, `part` INTEGER NOT NULL, `text` TEXT NOT NULL, PRIMARY KEY(`ref`, `part`))")
        // No foreign key ties captureId to capture_projection, so an outbox row can exist without
        // a matching capture row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capture_outbox` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `captureId` TEXT NOT NULL, `command` TEXT NOT NULL, `payload` TEXT NOT NULL, `payloadHash` TEXT NOT NULL, `state` TEXT NOT NULL, `receipt` TEXT, `error` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `capture_settings` (`name` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`name`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id together with INSERT OR REPLACE keeps exactly one hash row even if this
        // runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3e08dea91a590094a763c46186ad8301')")
      }

      // Drops only the four data tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `capture_projection`")
        connection.execSQL("DROP TABLE IF EXISTS `capture_text`")
        connection.execSQL("DROP TABLE IF EXISTS `capture_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `capture_settings`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, whether the file was just created, migrated or already current, so
        // change observers work for the four tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears full-text-search sync triggers before a migration; none of these tables has FTS
        // shadow tables, as the empty map in createInvalidationTracker shows.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Each table's expected layout is built column by column and compared with what read()
        // finds on the connection; Column arguments are name, SQL type, not-null flag, primary-key
        // position (0 means not in the key), default value and origin.
        val _columnsCaptureProjection: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCaptureProjection.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("pause", TableInfo.Column("pause", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("issue", TableInfo.Column("issue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("textRef", TableInfo.Column("textRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("duration", TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("low", TableInfo.Column("low", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("trashed", TableInfo.Column("trashed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("metadata", TableInfo.Column("metadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("segments", TableInfo.Column("segments", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureProjection.put("segmentsRef", TableInfo.Column("segmentsRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys or indices are expected, matching the DDL in createAllTables.
        val _foreignKeysCaptureProjection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaptureProjection: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaptureProjection: TableInfo = TableInfo("capture_projection", _columnsCaptureProjection, _foreignKeysCaptureProjection, _indicesCaptureProjection)
        val _existingCaptureProjection: TableInfo = read(connection, "capture_projection")
        // Returns on the first mismatching table, so later tables are not checked; the message
        // names the entity class and prints the expected and found layouts.
        if (!_infoCaptureProjection.equals(_existingCaptureProjection)) {
          return ValidationResult(false, "capture_projection(com.alrerix.android.local.CaptureRow).\n" +
                  " Expected:\n" + _infoCaptureProjection + "\n" +
                  " Found:\n" + _existingCaptureProjection)
        }
        val _columnsCaptureText: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCaptureText.put("ref", TableInfo.Column("ref", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Positions 1 and 2 give the key order (ref, part), matching PRIMARY KEY(`ref`, `part`) in
        // the DDL.
        _columnsCaptureText.put("part", TableInfo.Column("part", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureText.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCaptureText: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaptureText: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaptureText: TableInfo = TableInfo("capture_text", _columnsCaptureText, _foreignKeysCaptureText, _indicesCaptureText)
        val _existingCaptureText: TableInfo = read(connection, "capture_text")
        if (!_infoCaptureText.equals(_existingCaptureText)) {
          return ValidationResult(false, "capture_text(com.alrerix.android.local.CaptureTextPart).\n" +
                  " Expected:\n" + _infoCaptureText + "\n" +
                  " Found:\n" + _existingCaptureText)
        }
        // Outbox rows require command, payload, payloadHash and state; only receipt and error may
        // be null.
        val _columnsCaptureOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCaptureOutbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureOutbox.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureOutbox.put("captureId", TableInfo.Column("captureId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureOutbox.put("command", TableInfo.Column("command", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureOutbox.put("payloadHash", TableInfo.Column("payloadHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureOutbox.put("receipt", TableInfo.Column("receipt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureOutbox.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCaptureOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaptureOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaptureOutbox: TableInfo = TableInfo("capture_outbox", _columnsCaptureOutbox, _foreignKeysCaptureOutbox, _indicesCaptureOutbox)
        val _existingCaptureOutbox: TableInfo = read(connection, "capture_outbox")
        if (!_infoCaptureOutbox.equals(_existingCaptureOutbox)) {
          return ValidationResult(false, "capture_outbox(com.alrerix.android.local.CaptureOperation).\n" +
                  " Expected:\n" + _infoCaptureOutbox + "\n" +
                  " Found:\n" + _existingCaptureOutbox)
        }
        val _columnsCaptureSettings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCaptureSettings.put("name", TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptureSettings.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCaptureSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaptureSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaptureSettings: TableInfo = TableInfo("capture_settings", _columnsCaptureSettings, _foreignKeysCaptureSettings, _indicesCaptureSettings)
        val _existingCaptureSettings: TableInfo = read(connection, "capture_settings")
        if (!_infoCaptureSettings.equals(_existingCaptureSettings)) {
          return ValidationResult(false, "capture_settings(com.alrerix.android.local.CaptureSetting).\n" +
                  " Expected:\n" + _infoCaptureSettings + "\n" +
                  " Found:\n" + _existingCaptureSettings)
        }
        // Reached only when all four tables match their expected layouts.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty: no FTS shadow tables and no views depend on the tracked tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "capture_projection", "capture_text", "capture_outbox", "capture_settings")
  }

  public override fun clearAllTables() {
    // Deletes rows from the same four tables the tracker watches; the schema and room_master_table
    // stay.
    super.performClear(false, "capture_projection", "capture_text", "capture_outbox", "capture_settings")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Only the DAO declares converters; the list comes from CaptureUiDao_Impl.
    _typeConvertersMap.put(CaptureUiDao::class, CaptureUiDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty: no auto-migration specs are declared for this database.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Returns no automatic migrations, so none run between schema versions from here.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Always returns the single instance held by the lazy field.
   */
  public override fun dao(): CaptureUiDao = _captureUiDao.value
}
