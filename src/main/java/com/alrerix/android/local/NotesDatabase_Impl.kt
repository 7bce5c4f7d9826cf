/*
 * Defines the SQLite schema for the notes and tasks store through Room and keeps it checked:
 * twenty-one tables, one of them an FTS4 full-text index, and eighteen of them keyed first by
 * account, environment and data epoch. On a fresh file the open delegate creates every table and
 * records an identity hash. On later opens that hash is checked, and after migrations every table
 * is compared with its expected shape. The same table list appears in creation, dropping,
 * validation, invalidation tracking and clearing, so adding or renaming a table means changing all
 * five. The two DAOs are built lazily and returned by dao() and tasks().
 */
package com.alrerix.android.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Silences the listed warnings for the casts, deprecated calls and projections below; it changes
 * no behavior.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class NotesDatabase_Impl : NotesDatabase() {
  /**
   * Built on the first dao() call and then reused, so every caller shares one NotesDao_Impl bound
   * to this database; Kotlin's default lazy is synchronized, so two threads making the first call
   * at once still get one instance.
   */
  private val _notesDao: Lazy<NotesDao> = lazy {
    NotesDao_Impl(this)
  }

  /**
   * Same lazy single-instance pattern as _notesDao, for the TasksDao that tasks() returns.
   */
  private val _tasksDao: Lazy<TasksDao> = lazy {
    TasksDao_Impl(this)
  }

  /**
   * Builds the delegate Room uses when opening the file: creating a fresh schema, dropping it,
   * reacting to open and migration events, and validating the result. Each call returns a new
   * anonymous delegate that has no state of its own.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 6 and two hashes. The first is the current identity hash, which
    // createAllTables also writes; the second is accepted as an older equivalent when the stored
    // hash is compared on open. A stored hash matching neither makes the open fail instead of
    // reading a file whose layout differs.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "59bc942886abcd91b33a6915e416c7a7", "a5a7e08e89ff276819195d0fffb24a65") {
      // Runs when the file has no schema yet. Every statement uses IF NOT EXISTS, so a repeated
      // run leaves existing tables and their rows untouched, and the master-table row is written
      // last, after all data tables exist.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key starts with accountUserId, environmentId and dataEpoch before id, so one
        // note id can exist once per account, environment and epoch; for example (u1, env1, e1,
        // n1) and (u1, env1, e2, n1) are two separate rows. pinned has DEFAULT 0, which must stay
        // the same as the "0" default checked in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` TEXT NOT NULL, `remoteId` TEXT, `title` TEXT NOT NULL, `bodyRef` TEXT, `contentHash` TEXT, `preview` TEXT NOT NULL, `metadata` TEXT NOT NULL, `folderId` TEXT, `source` TEXT, `icon` TEXT, `updatedAt` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `sequence` INTEGER NOT NULL, `acknowledgedSequence` INTEGER NOT NULL, `tailOperationId` TEXT, `status` TEXT NOT NULL, `pinned` INTEGER NOT NULL DEFAULT 0, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `id`))")
        // Folders use the same scoped key. Three columns carry SQL defaults (pinned 0, position 0,
        // visibleFields 'tags,audio_url'), and each must match, character for character and quotes
        // included, the default string given during validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `folders` (`id` TEXT NOT NULL, `remoteId` TEXT, `name` TEXT NOT NULL, `parentId` TEXT, `metadata` TEXT NOT NULL, `archived` INTEGER NOT NULL, `tailOperationId` TEXT, `pinned` INTEGER NOT NULL DEFAULT 0, `position` INTEGER NOT NULL DEFAULT 0, `visibleFields` TEXT NOT NULL DEFAULT 'tags,audio_url', `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `id`))")
        // Bodies are stored in parts: a body kept in three parts has three rows sharing one
        // bodyRef and differing only in partIndex. The key makes each (bodyRef, partIndex) unique
        // within a scope, but nothing here requires the indexes to be contiguous.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `body_parts` (`bodyRef` TEXT NOT NULL, `partIndex` INTEGER NOT NULL, `text` TEXT NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `bodyRef`, `partIndex`))")
        // Keyed by entityType plus id, so rows for several entity types share one table without id
        // clashes between types; contentHash and bodyRef may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_shadow` (`entityType` TEXT NOT NULL, `id` TEXT NOT NULL, `metadata` TEXT NOT NULL, `contentHash` TEXT, `bodyRef` TEXT, `archived` INTEGER NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `entityType`, `id`))")
        // Keyed by noteId and generation within a scope, so several generations of one note can be
        // kept side by side. engineThroughSeq and engineRevision default to 0, matching the "0"
        // defaults in validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `editor_bases` (`noteId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `bodyRef` TEXT NOT NULL, `title` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `saveSessionId` TEXT NOT NULL, `formatVersion` INTEGER NOT NULL, `editorDocumentRef` TEXT, `engineGeneration` TEXT, `engineThroughSeq` INTEGER NOT NULL DEFAULT 0, `engineRevision` INTEGER NOT NULL DEFAULT 0, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `noteId`, `generation`))")
        // One row per (noteId, sequence) in a scope. generation is an ordinary column, so two rows
        // with the same sequence for one note cannot coexist even when their generations differ.
        // engineSeq is the only nullable INTEGER in this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `editor_transactions` (`noteId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `generation` INTEGER NOT NULL, `bodyRef` TEXT NOT NULL, `title` TEXT NOT NULL, `operationId` TEXT NOT NULL, `formatVersion` INTEGER NOT NULL, `engineGeneration` TEXT, `engineSeq` INTEGER, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `noteId`, `sequence`))")
        // Keyed by operationId alone within a scope. entityType, entityId and sequence are outside
        // the key and have no index, so a lookup by entity reads every row of the scope.
        // dependsOn, state, attempt and retryAt are NOT NULL with no default, so every insert must
        // supply them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`operationId` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `command` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `payload` TEXT NOT NULL, `bodyRef` TEXT, `baseHash` TEXT, `dependsOn` TEXT NOT NULL, `saveSessionId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `state` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `retryAt` INTEGER NOT NULL, `envelope` TEXT, `envelopeHash` TEXT, `lastError` TEXT, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `operationId`))")
        // Maps (entityType, localId) to exactly one remoteId per scope. remoteId is not part of
        // the key, so nothing here stops two local ids from mapping to the same remoteId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `id_map` (`entityType` TEXT NOT NULL, `localId` TEXT NOT NULL, `remoteId` TEXT NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `entityType`, `localId`))")
        // Name/value store holding one text value per name per scope; a plain insert of an
        // existing name fails on the key, so overwriting needs a replace or an update.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`name` TEXT NOT NULL, `value` TEXT NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `name`))")
        // At most one row per operationId in a scope. resolved is stored as INTEGER, and
        // remoteBodyRef, baseHash and remoteHash may be null while localBodyRef may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conflicts` (`operationId` TEXT NOT NULL, `noteId` TEXT NOT NULL, `localBodyRef` TEXT NOT NULL, `remoteBodyRef` TEXT, `baseHash` TEXT, `localTitle` TEXT NOT NULL, `remoteTitle` TEXT NOT NULL, `remoteHash` TEXT, `remoteMetadata` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `kind` TEXT NOT NULL, `resolved` INTEGER NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `operationId`))")
        // One row per operationId per scope. remoteId is NOT NULL here, unlike the nullable
        // remoteId columns in notes, folders, editor_versions and the task tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `operation_receipts` (`operationId` TEXT NOT NULL, `result` TEXT NOT NULL, `remoteId` TEXT NOT NULL, `contentHash` TEXT, `sequence` INTEGER NOT NULL, `receivedAt` INTEGER NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `operationId`))")
        // Keyed by id only within a scope; noteId is a plain column, so many rows can share one
        // note. metadata defaults to '{}', and that quoted text must match the "'{}'" default in
        // validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `editor_versions` (`id` TEXT NOT NULL, `noteId` TEXT NOT NULL, `title` TEXT NOT NULL, `bodyRef` TEXT, `origin` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `remoteId` TEXT, `metadata` TEXT NOT NULL DEFAULT '{}', `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `id`))")
        // Tags per scope, keyed by id; name and color are required, and nothing makes name unique.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `editor_tags` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `id`))")
        // Link rows have no value column: the whole row is the key, so inserting the same tag,
        // entity type and entity id twice in one scope fails the key constraint instead of adding
        // a duplicate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `editor_tag_links` (`tagId` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `tagId`, `entityType`, `entityId`))")
        // Keyed by id. fromType/fromId and toType/toId are plain columns, so the same pair can
        // appear in several rows with different ids.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `editor_relations` (`id` TEXT NOT NULL, `fromType` TEXT NOT NULL, `fromId` TEXT NOT NULL, `toType` TEXT NOT NULL, `toId` TEXT NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `id`))")
        // FTS4 virtual table using the unicode61 tokenizer, with no scope columns and no declared
        // key. SQLite keeps its text in shadow tables such as note_search_content, which
        // createInvalidationTracker maps so writes are observed. The same statement appears again
        // in validation, and both copies must stay identical.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `note_search` USING FTS4(`noteId` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, tokenize=unicode61)")
        // Not scoped by account, environment or epoch. Ids come from AUTOINCREMENT, which makes
        // SQLite keep a sqlite_sequence table and never reuse an id, even after the highest row is
        // deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `before` TEXT NOT NULL, `after` TEXT NOT NULL, `undone` INTEGER NOT NULL)")
        // Pairs a history id with a bodyRef, and both columns form the key, so each pair is stored
        // once. No foreign key links historyId to library_history, so deleting a history row
        // leaves its rows here in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_bodies` (`historyId` INTEGER NOT NULL, `bodyRef` TEXT NOT NULL, PRIMARY KEY(`historyId`, `bodyRef`))")
        // Task rows are scoped like notes. Unlike notes, bodyRef is NOT NULL here, and the task's
        // remaining content sits in the text json column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `task_rows` (`id` TEXT NOT NULL, `remoteId` TEXT, `json` TEXT NOT NULL, `bodyRef` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `acknowledgedSequence` INTEGER NOT NULL, `tailOperationId` TEXT, `syncStatus` TEXT NOT NULL, `archived` INTEGER NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `id`))")
        // Projects follow the task row layout without bodyRef and add pinned. Here pinned has no
        // SQL default, so every insert must set it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `task_projects` (`id` TEXT NOT NULL, `remoteId` TEXT, `json` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `acknowledgedSequence` INTEGER NOT NULL, `tailOperationId` TEXT, `syncStatus` TEXT NOT NULL, `archived` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `id`))")
        // History entries are keyed by their own id within a scope. taskId is a plain column, so
        // one task can have many entries.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `task_history` (`id` TEXT NOT NULL, `taskId` TEXT NOT NULL, `at` INTEGER NOT NULL, `kind` TEXT NOT NULL, `snapshot` TEXT NOT NULL, `bodyRef` TEXT NOT NULL, `accountUserId` TEXT NOT NULL, `environmentId` TEXT NOT NULL, `dataEpoch` TEXT NOT NULL, PRIMARY KEY(`accountUserId`, `environmentId`, `dataEpoch`, `id`))")
        // Room's bookkeeping table, created alongside the data tables; dropAllTables never drops
        // it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity hash in one fixed row with id 42, and INSERT OR REPLACE keeps it a
        // single row. This literal must equal the first hash passed to the delegate, or the next
        // open rejects the file.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '59bc942886abcd91b33a6915e416c7a7')")
      }

      // Removes every data table when Room rebuilds the file instead of migrating it. IF EXISTS
      // lets each drop succeed even when the table is absent, and room_master_table is not dropped
      // here.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // Tables are dropped in the order they were created. None declares a foreign key, so the
        // order does not affect whether the drops succeed.
        connection.execSQL("DROP TABLE IF EXISTS `notes`")
        connection.execSQL("DROP TABLE IF EXISTS `folders`")
        connection.execSQL("DROP TABLE IF EXISTS `body_parts`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_shadow`")
        connection.execSQL("DROP TABLE IF EXISTS `editor_bases`")
        connection.execSQL("DROP TABLE IF EXISTS `editor_transactions`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `id_map`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `conflicts`")
        connection.execSQL("DROP TABLE IF EXISTS `operation_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `editor_versions`")
        connection.execSQL("DROP TABLE IF EXISTS `editor_tags`")
        connection.execSQL("DROP TABLE IF EXISTS `editor_tag_links`")
        connection.execSQL("DROP TABLE IF EXISTS `editor_relations`")
        // Dropping the FTS4 virtual table also removes its shadow tables, because SQLite owns
        // them.
        connection.execSQL("DROP TABLE IF EXISTS `note_search`")
        connection.execSQL("DROP TABLE IF EXISTS `library_history`")
        connection.execSQL("DROP TABLE IF EXISTS `history_bodies`")
        connection.execSQL("DROP TABLE IF EXISTS `task_rows`")
        connection.execSQL("DROP TABLE IF EXISTS `task_projects`")
        connection.execSQL("DROP TABLE IF EXISTS `task_history`")
      }

      // Nothing extra runs after creation; all setup is in createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Installs invalidation tracking on this connection each time the file opens, so writes to
      // tracked tables reach observers; without this call observers would never be told of
      // changes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Before migrations run, drops any FTS content-sync triggers that Room created under its own
      // naming, so a migration can alter or drop tables without old triggers firing on them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Empty: no trigger is recreated after a migration, which fits note_search having no
      // external-content sync.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks each table, in creation order, against the shape read from the live file and
      // returns at the first mismatch, so later tables go unchecked. Room turns a false result
      // into an exception carrying the Expected/Found text, and true is returned only when all
      // twenty-one tables match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Expected notes columns. Each TableInfo.Column gives the name, SQL type, NOT NULL flag,
        // 1-based position in the primary key (0 when outside it), default text, and where the
        // expectation came from.
        val _columnsNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id gets key position 4 because the PRIMARY KEY lists accountUserId (1), environmentId
        // (2), dataEpoch (3) and then id. Reordering key columns in createAllTables must be
        // mirrored in these numbers.
        _columnsNotes.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("contentHash", TableInfo.Column("contentHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("preview", TableInfo.Column("preview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("metadata", TableInfo.Column("metadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("folderId", TableInfo.Column("folderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("icon", TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("acknowledgedSequence", TableInfo.Column("acknowledgedSequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("tailOperationId", TableInfo.Column("tailOperationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as the text "0" read back from the schema, so changing DEFAULT 0
        // in createAllTables without changing this string makes validation fail.
        _columnsNotes.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty because the table declares no foreign keys or indices, so an extra
        // index added to the file by a migration would make the comparison fail.
        val _foreignKeysNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        // Assembles the expected table from the column map and the two empty sets.
        val _infoNotes: TableInfo = TableInfo("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes)
        // read() builds the actual shape from the connection's table metadata, so the comparison
        // reflects what is really on disk and not what the code assumes.
        val _existingNotes: TableInfo = read(connection, "notes")
        // Equality covers the table name, each column's type, nullability, key position and
        // default, plus foreign keys and indices; any difference ends validation here.
        if (!_infoNotes.equals(_existingNotes)) {
          // The message names the table, its row class and both shapes, which is what a maintainer
          // sees when a migration leaves this table in the wrong shape.
          return RoomOpenDelegate.ValidationResult(false, """
              |notes(com.alrerix.android.local.NoteRow).
              | Expected:
              |""".trimMargin() + _infoNotes + """
              |
              | Found:
              |""".trimMargin() + _existingNotes)
        }
        // Folders are checked the same way. All three of their defaults are compared, so each must
        // match createAllTables.
        val _columnsFolders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFolders.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("parentId", TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("metadata", TableInfo.Column("metadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("tailOperationId", TableInfo.Column("tailOperationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("position", TableInfo.Column("position", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // The default keeps its single quotes because the column definition records a string
        // literal that way; without them here the comparison never matches.
        _columnsFolders.put("visibleFields", TableInfo.Column("visibleFields", "TEXT", true, 0, "'tags,audio_url'", TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFolders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFolders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFolders: TableInfo = TableInfo("folders", _columnsFolders, _foreignKeysFolders, _indicesFolders)
        val _existingFolders: TableInfo = read(connection, "folders")
        if (!_infoFolders.equals(_existingFolders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |folders(com.alrerix.android.local.FolderRow).
              | Expected:
              |""".trimMargin() + _infoFolders + """
              |
              | Found:
              |""".trimMargin() + _existingFolders)
        }
        // body_parts has a two-column tail on its key: bodyRef at position 4 and partIndex at 5.
        val _columnsBodyParts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBodyParts.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        // partIndex is an INTEGER in the key, so two parts of one body with the same index cannot
        // both be stored.
        _columnsBodyParts.put("partIndex", TableInfo.Column("partIndex", "INTEGER", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBodyParts.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBodyParts.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBodyParts.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBodyParts.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBodyParts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBodyParts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBodyParts: TableInfo = TableInfo("body_parts", _columnsBodyParts, _foreignKeysBodyParts, _indicesBodyParts)
        val _existingBodyParts: TableInfo = read(connection, "body_parts")
        if (!_infoBodyParts.equals(_existingBodyParts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |body_parts(com.alrerix.android.local.BodyPart).
              | Expected:
              |""".trimMargin() + _infoBodyParts + """
              |
              | Found:
              |""".trimMargin() + _existingBodyParts)
        }
        // The key tail is entityType (4) then id (5), mirroring the PRIMARY KEY order in
        // createAllTables.
        val _columnsRemoteShadow: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteShadow.put("entityType", TableInfo.Column("entityType", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadow.put("id", TableInfo.Column("id", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadow.put("metadata", TableInfo.Column("metadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadow.put("contentHash", TableInfo.Column("contentHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadow.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadow.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadow.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadow.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteShadow.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteShadow: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteShadow: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemoteShadow: TableInfo = TableInfo("remote_shadow", _columnsRemoteShadow, _foreignKeysRemoteShadow, _indicesRemoteShadow)
        val _existingRemoteShadow: TableInfo = read(connection, "remote_shadow")
        if (!_infoRemoteShadow.equals(_existingRemoteShadow)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |remote_shadow(com.alrerix.android.local.RemoteShadow).
              | Expected:
              |""".trimMargin() + _infoRemoteShadow + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteShadow)
        }
        // editor_bases keys on noteId (4) and generation (5) after the three scope columns.
        val _columnsEditorBases: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEditorBases.put("noteId", TableInfo.Column("noteId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("generation", TableInfo.Column("generation", "INTEGER", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("saveSessionId", TableInfo.Column("saveSessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("formatVersion", TableInfo.Column("formatVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("editorDocumentRef", TableInfo.Column("editorDocumentRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("engineGeneration", TableInfo.Column("engineGeneration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both engine counters expect the "0" default, matching DEFAULT 0 in createAllTables.
        _columnsEditorBases.put("engineThroughSeq", TableInfo.Column("engineThroughSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("engineRevision", TableInfo.Column("engineRevision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorBases.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEditorBases: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEditorBases: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEditorBases: TableInfo = TableInfo("editor_bases", _columnsEditorBases, _foreignKeysEditorBases, _indicesEditorBases)
        val _existingEditorBases: TableInfo = read(connection, "editor_bases")
        if (!_infoEditorBases.equals(_existingEditorBases)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |editor_bases(com.alrerix.android.local.EditorBase).
              | Expected:
              |""".trimMargin() + _infoEditorBases + """
              |
              | Found:
              |""".trimMargin() + _existingEditorBases)
        }
        // editor_transactions keys on noteId (4) and sequence (5); generation is checked only as a
        // NOT NULL column outside the key.
        val _columnsEditorTransactions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEditorTransactions.put("noteId", TableInfo.Column("noteId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("operationId", TableInfo.Column("operationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("formatVersion", TableInfo.Column("formatVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("engineGeneration", TableInfo.Column("engineGeneration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // engineSeq is nullable, unlike sequence and generation.
        _columnsEditorTransactions.put("engineSeq", TableInfo.Column("engineSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTransactions.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEditorTransactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEditorTransactions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEditorTransactions: TableInfo = TableInfo("editor_transactions", _columnsEditorTransactions, _foreignKeysEditorTransactions, _indicesEditorTransactions)
        val _existingEditorTransactions: TableInfo = read(connection, "editor_transactions")
        if (!_infoEditorTransactions.equals(_existingEditorTransactions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |editor_transactions(com.alrerix.android.local.EditorTransaction).
              | Expected:
              |""".trimMargin() + _infoEditorTransactions + """
              |
              | Found:
              |""".trimMargin() + _existingEditorTransactions)
        }
        // The outbox has twenty columns, as many as notes; only operationId joins the scope
        // columns in the key.
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("operationId", TableInfo.Column("operationId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("command", TableInfo.Column("command", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("baseHash", TableInfo.Column("baseHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("dependsOn", TableInfo.Column("dependsOn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("saveSessionId", TableInfo.Column("saveSessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("retryAt", TableInfo.Column("retryAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("envelope", TableInfo.Column("envelope", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("envelopeHash", TableInfo.Column("envelopeHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(com.alrerix.android.local.OutboxOperation).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        // id_map keys on entityType (4) and localId (5); remoteId must be present but is outside
        // the key.
        val _columnsIdMap: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIdMap.put("entityType", TableInfo.Column("entityType", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("localId", TableInfo.Column("localId", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIdMap.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIdMap: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIdMap: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIdMap: TableInfo = TableInfo("id_map", _columnsIdMap, _foreignKeysIdMap, _indicesIdMap)
        val _existingIdMap: TableInfo = read(connection, "id_map")
        if (!_infoIdMap.equals(_existingIdMap)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |id_map(com.alrerix.android.local.IdMapping).
              | Expected:
              |""".trimMargin() + _infoIdMap + """
              |
              | Found:
              |""".trimMargin() + _existingIdMap)
        }
        // sync_state's only key column besides the scope is name, at position 4.
        val _columnsSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncState.put("name", TableInfo.Column("name", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncState: TableInfo = TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState)
        val _existingSyncState: TableInfo = read(connection, "sync_state")
        if (!_infoSyncState.equals(_existingSyncState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_state(com.alrerix.android.local.SyncState).
              | Expected:
              |""".trimMargin() + _infoSyncState + """
              |
              | Found:
              |""".trimMargin() + _existingSyncState)
        }
        // conflicts keys on operationId alone after the scope; noteId is NOT NULL but outside the
        // key.
        val _columnsConflicts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConflicts.put("operationId", TableInfo.Column("operationId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("noteId", TableInfo.Column("noteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("localBodyRef", TableInfo.Column("localBodyRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("remoteBodyRef", TableInfo.Column("remoteBodyRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("baseHash", TableInfo.Column("baseHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("localTitle", TableInfo.Column("localTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("remoteTitle", TableInfo.Column("remoteTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("remoteHash", TableInfo.Column("remoteHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("remoteMetadata", TableInfo.Column("remoteMetadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("resolved", TableInfo.Column("resolved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConflicts.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConflicts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConflicts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConflicts: TableInfo = TableInfo("conflicts", _columnsConflicts, _foreignKeysConflicts, _indicesConflicts)
        val _existingConflicts: TableInfo = read(connection, "conflicts")
        if (!_infoConflicts.equals(_existingConflicts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conflicts(com.alrerix.android.local.NoteConflict).
              | Expected:
              |""".trimMargin() + _infoConflicts + """
              |
              | Found:
              |""".trimMargin() + _existingConflicts)
        }
        // operation_receipts keys on operationId (4); sequence and receivedAt are both required
        // integers.
        val _columnsOperationReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOperationReceipts.put("operationId", TableInfo.Column("operationId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("result", TableInfo.Column("result", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("contentHash", TableInfo.Column("contentHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationReceipts.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOperationReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOperationReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOperationReceipts: TableInfo = TableInfo("operation_receipts", _columnsOperationReceipts, _foreignKeysOperationReceipts, _indicesOperationReceipts)
        val _existingOperationReceipts: TableInfo = read(connection, "operation_receipts")
        if (!_infoOperationReceipts.equals(_existingOperationReceipts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |operation_receipts(com.alrerix.android.local.OperationReceipt).
              | Expected:
              |""".trimMargin() + _infoOperationReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingOperationReceipts)
        }
        // editor_versions keys on id; noteId is a plain NOT NULL column.
        val _columnsEditorVersions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEditorVersions.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorVersions.put("noteId", TableInfo.Column("noteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorVersions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorVersions.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorVersions.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorVersions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorVersions.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // metadata expects the quoted default "'{}'", matching DEFAULT '{}' in createAllTables.
        _columnsEditorVersions.put("metadata", TableInfo.Column("metadata", "TEXT", true, 0, "'{}'", TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorVersions.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorVersions.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorVersions.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEditorVersions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEditorVersions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEditorVersions: TableInfo = TableInfo("editor_versions", _columnsEditorVersions, _foreignKeysEditorVersions, _indicesEditorVersions)
        val _existingEditorVersions: TableInfo = read(connection, "editor_versions")
        if (!_infoEditorVersions.equals(_existingEditorVersions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |editor_versions(com.alrerix.android.local.EditorVersion).
              | Expected:
              |""".trimMargin() + _infoEditorVersions + """
              |
              | Found:
              |""".trimMargin() + _existingEditorVersions)
        }
        // editor_tags keys on id at position 4, and name and color are required.
        val _columnsEditorTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEditorTags.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTags.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTags.put("color", TableInfo.Column("color", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTags.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTags.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTags.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEditorTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEditorTags: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEditorTags: TableInfo = TableInfo("editor_tags", _columnsEditorTags, _foreignKeysEditorTags, _indicesEditorTags)
        val _existingEditorTags: TableInfo = read(connection, "editor_tags")
        if (!_infoEditorTags.equals(_existingEditorTags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |editor_tags(com.alrerix.android.local.EditorTagRow).
              | Expected:
              |""".trimMargin() + _infoEditorTags + """
              |
              | Found:
              |""".trimMargin() + _existingEditorTags)
        }
        // editor_tag_links is all key: positions 1 to 6 cover every column, so no column sits
        // outside it.
        val _columnsEditorTagLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEditorTagLinks.put("tagId", TableInfo.Column("tagId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTagLinks.put("entityType", TableInfo.Column("entityType", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        // entityId closes the key at position 6, the longest key in the schema.
        _columnsEditorTagLinks.put("entityId", TableInfo.Column("entityId", "TEXT", true, 6, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTagLinks.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTagLinks.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorTagLinks.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEditorTagLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEditorTagLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEditorTagLinks: TableInfo = TableInfo("editor_tag_links", _columnsEditorTagLinks, _foreignKeysEditorTagLinks, _indicesEditorTagLinks)
        val _existingEditorTagLinks: TableInfo = read(connection, "editor_tag_links")
        if (!_infoEditorTagLinks.equals(_existingEditorTagLinks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |editor_tag_links(com.alrerix.android.local.EditorTagLinkRow).
              | Expected:
              |""".trimMargin() + _infoEditorTagLinks + """
              |
              | Found:
              |""".trimMargin() + _existingEditorTagLinks)
        }
        // editor_relations keys on id; the four endpoint columns are NOT NULL but outside the key.
        val _columnsEditorRelations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEditorRelations.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorRelations.put("fromType", TableInfo.Column("fromType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorRelations.put("fromId", TableInfo.Column("fromId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorRelations.put("toType", TableInfo.Column("toType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorRelations.put("toId", TableInfo.Column("toId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorRelations.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorRelations.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEditorRelations.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEditorRelations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEditorRelations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEditorRelations: TableInfo = TableInfo("editor_relations", _columnsEditorRelations, _foreignKeysEditorRelations, _indicesEditorRelations)
        val _existingEditorRelations: TableInfo = read(connection, "editor_relations")
        if (!_infoEditorRelations.equals(_existingEditorRelations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |editor_relations(com.alrerix.android.local.EditorRelationRow).
              | Expected:
              |""".trimMargin() + _infoEditorRelations + """
              |
              | Found:
              |""".trimMargin() + _existingEditorRelations)
        }
        // The full-text table is checked differently: FtsTableInfo compares column names and table
        // options instead of typed column definitions with key positions.
        val _columnsNoteSearch: MutableSet<String> = mutableSetOf()
        _columnsNoteSearch.add("noteId")
        _columnsNoteSearch.add("title")
        _columnsNoteSearch.add("body")
        // The creation statement is passed so its options, such as the tokenizer, can be parsed
        // and compared; it must stay identical to the statement in createAllTables.
        val _infoNoteSearch: FtsTableInfo = FtsTableInfo("note_search", _columnsNoteSearch, "CREATE VIRTUAL TABLE IF NOT EXISTS `note_search` USING FTS4(`noteId` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, tokenize=unicode61)")
        // Reads the live column names and the stored creation SQL of note_search from the
        // connection.
        val _existingNoteSearch: FtsTableInfo = FtsTableInfo.read(connection, "note_search")
        // A different tokenizer or column list fails validation just as a changed ordinary table
        // does.
        if (!_infoNoteSearch.equals(_existingNoteSearch)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |note_search(com.alrerix.android.local.NoteSearchRow).
              | Expected:
              |""".trimMargin() + _infoNoteSearch + """
              |
              | Found:
              |""".trimMargin() + _existingNoteSearch)
        }
        // library_history has a single key column, id, at position 1, since it carries no scope
        // columns.
        val _columnsLibraryHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // AUTOINCREMENT is not part of the compared shape; only the INTEGER type, NOT NULL and key
        // position 1 are checked.
        _columnsLibraryHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryHistory.put("before", TableInfo.Column("before", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryHistory.put("after", TableInfo.Column("after", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryHistory.put("undone", TableInfo.Column("undone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLibraryHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLibraryHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLibraryHistory: TableInfo = TableInfo("library_history", _columnsLibraryHistory, _foreignKeysLibraryHistory, _indicesLibraryHistory)
        val _existingLibraryHistory: TableInfo = read(connection, "library_history")
        if (!_infoLibraryHistory.equals(_existingLibraryHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |library_history(com.alrerix.android.local.LibraryHistory).
              | Expected:
              |""".trimMargin() + _infoLibraryHistory + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryHistory)
        }
        // history_bodies keys on historyId (1) and bodyRef (2), with no scope columns.
        val _columnsHistoryBodies: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHistoryBodies.put("historyId", TableInfo.Column("historyId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBodies.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHistoryBodies: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHistoryBodies: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHistoryBodies: TableInfo = TableInfo("history_bodies", _columnsHistoryBodies, _foreignKeysHistoryBodies, _indicesHistoryBodies)
        val _existingHistoryBodies: TableInfo = read(connection, "history_bodies")
        if (!_infoHistoryBodies.equals(_existingHistoryBodies)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |history_bodies(com.alrerix.android.local.HistoryBody).
              | Expected:
              |""".trimMargin() + _infoHistoryBodies + """
              |
              | Found:
              |""".trimMargin() + _existingHistoryBodies)
        }
        // task_rows is validated like notes, except that bodyRef is required here.
        val _columnsTaskRows: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTaskRows.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("acknowledgedSequence", TableInfo.Column("acknowledgedSequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("tailOperationId", TableInfo.Column("tailOperationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskRows.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTaskRows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTaskRows: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTaskRows: TableInfo = TableInfo("task_rows", _columnsTaskRows, _foreignKeysTaskRows, _indicesTaskRows)
        val _existingTaskRows: TableInfo = read(connection, "task_rows")
        if (!_infoTaskRows.equals(_existingTaskRows)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |task_rows(com.alrerix.android.local.TaskRow).
              | Expected:
              |""".trimMargin() + _infoTaskRows + """
              |
              | Found:
              |""".trimMargin() + _existingTaskRows)
        }
        // task_projects is validated like task_rows, without bodyRef and with pinned added.
        val _columnsTaskProjects: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTaskProjects.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("acknowledgedSequence", TableInfo.Column("acknowledgedSequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("tailOperationId", TableInfo.Column("tailOperationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // A null default means the column must have no DEFAULT clause; adding one in
        // createAllTables would fail this check.
        _columnsTaskProjects.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskProjects.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTaskProjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTaskProjects: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTaskProjects: TableInfo = TableInfo("task_projects", _columnsTaskProjects, _foreignKeysTaskProjects, _indicesTaskProjects)
        val _existingTaskProjects: TableInfo = read(connection, "task_projects")
        if (!_infoTaskProjects.equals(_existingTaskProjects)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |task_projects(com.alrerix.android.local.ProjectRow).
              | Expected:
              |""".trimMargin() + _infoTaskProjects + """
              |
              | Found:
              |""".trimMargin() + _existingTaskProjects)
        }
        // task_history keys on id; taskId, at, kind, snapshot and bodyRef are all required.
        val _columnsTaskHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTaskHistory.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskHistory.put("taskId", TableInfo.Column("taskId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskHistory.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskHistory.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskHistory.put("snapshot", TableInfo.Column("snapshot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskHistory.put("bodyRef", TableInfo.Column("bodyRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskHistory.put("accountUserId", TableInfo.Column("accountUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskHistory.put("environmentId", TableInfo.Column("environmentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskHistory.put("dataEpoch", TableInfo.Column("dataEpoch", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTaskHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTaskHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTaskHistory: TableInfo = TableInfo("task_history", _columnsTaskHistory, _foreignKeysTaskHistory, _indicesTaskHistory)
        val _existingTaskHistory: TableInfo = read(connection, "task_history")
        if (!_infoTaskHistory.equals(_existingTaskHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |task_history(com.alrerix.android.local.TaskHistoryRow).
              | Expected:
              |""".trimMargin() + _infoTaskHistory + """
              |
              | Found:
              |""".trimMargin() + _existingTaskHistory)
        }
        // Reached only after every table above has matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // The anonymous delegate is created inside this database, which is how onOpen can call
    // internalInitInvalidationTracker.
    return _openDelegate
  }

  /**
   * Builds the tracker that turns table writes into observer notifications. Every table is listed,
   * so a query on any of them can be observed.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Triggers cannot be placed on an FTS4 virtual table, so writes to note_search are tracked
    // through its note_search_content shadow table; without this entry, changes to note_search
    // would go unseen.
    _shadowTablesMap.put("note_search", "note_search_content")
    // No database views are declared, so the view map stays empty.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The names must match createAllTables exactly; a table missing here could still be queried
    // but would never cause an invalidation.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "notes", "folders", "body_parts", "remote_shadow", "editor_bases", "editor_transactions", "outbox", "id_map", "sync_state", "conflicts", "operation_receipts", "editor_versions", "editor_tags", "editor_tag_links", "editor_relations", "note_search", "library_history", "history_bodies", "task_rows", "task_projects", "task_history")
  }

  /**
   * Deletes all rows from every data table but keeps the schema and the identity hash row, since
   * room_master_table is not listed.
   */
  public override fun clearAllTables() {
    // false says no foreign-key checks need suspending during the delete, consistent with the
    // empty foreign-key sets in validation; the table list mirrors createInvalidationTracker.
    super.performClear(false, "notes", "folders", "body_parts", "remote_shadow", "editor_bases", "editor_transactions", "outbox", "id_map", "sync_state", "conflicts", "operation_receipts", "editor_versions", "editor_tags", "editor_tag_links", "editor_relations", "note_search", "library_history", "history_bodies", "task_rows", "task_projects", "task_history")
  }

  /**
   * Tells Room which type-converter classes each DAO needs, so a converter missing from the
   * builder is reported when the database is built instead of at the first query.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO reports its own converter list, and the lists are stored under separate keys.
    _typeConvertersMap.put(NotesDao::class, NotesDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TasksDao::class, TasksDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are required, so the builder needs none.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list: there are no automatic migrations, so bringing an older file to version
   * 6 depends on Migration objects passed to the builder or on a destructive fallback.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared NotesDao; the first call constructs it.
   */
  public override fun dao(): NotesDao = _notesDao.value

  /**
   * Returns the shared TasksDao, built on first use like dao().
   */
  public override fun tasks(): TasksDao = _tasksDao.value
}
