/*
 * Defines the Room database for notes and tasks, how it is opened and how older schemas are
 * upgraded. open builds one WAL-mode database file per account scope, sets synchronous to FULL on
 * every open, and fails if WAL is not active. durable checks the synchronous setting again inside
 * each transaction before running the caller's work. The migrations run in version order, each
 * leaving the schema the next one expects.
 */
package com.alrerix.android.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.concurrent.Callable

abstract class NotesDatabase : RoomDatabase() {
    abstract fun dao(): NotesDao

    abstract fun tasks(): TasksDao

    /** Verifies synchronous=FULL on the writable database, then runs [block] in a transaction. */
    fun <T> durable(block: () -> T): T = runInTransaction(Callable {
        openHelper.writableDatabase.query("PRAGMA synchronous").use { cursor ->
            if (!cursor.moveToFirst() || cursor.getInt(0) != 2) {
                check(false) { "Local durability unavailable" }
            }
        }
        block()
    })

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing notes get pinned = 0, so after the upgrade every note starts unpinned.
                db.execSQL("ALTER TABLE notes ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The new table keys rows by scope plus id. bodyRef is still NOT NULL at this step
                // and is relaxed in the 3-to-4 step.
                db.execSQL("CREATE TABLE IF NOT EXISTS editor_versions (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, id TEXT NOT NULL, noteId TEXT NOT NULL, title TEXT NOT NULL, bodyRef TEXT NOT NULL, origin TEXT NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, id))")
                db.execSQL("ALTER TABLE editor_bases ADD COLUMN editorDocumentRef TEXT")
                db.execSQL("ALTER TABLE editor_bases ADD COLUMN engineGeneration TEXT")
                // Nullable engine columns start as NULL on existing rows. The NOT NULL ones carry
                // DEFAULT 0 because SQLite cannot add a NOT NULL column without a default.
                db.execSQL("ALTER TABLE editor_bases ADD COLUMN engineThroughSeq INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE editor_bases ADD COLUMN engineRevision INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE editor_transactions ADD COLUMN engineGeneration TEXT")
                db.execSQL("ALTER TABLE editor_transactions ADD COLUMN engineSeq INTEGER")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE editor_relations (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, id TEXT NOT NULL, fromType TEXT NOT NULL, fromId TEXT NOT NULL, toType TEXT NOT NULL, toId TEXT NOT NULL, PRIMARY KEY(accountUserId,environmentId,dataEpoch,id))")
                db.execSQL("CREATE TABLE editor_tags (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL, color TEXT NOT NULL, PRIMARY KEY(accountUserId,environmentId,dataEpoch,id))")
                db.execSQL("CREATE TABLE editor_tag_links (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, tagId TEXT NOT NULL, entityType TEXT NOT NULL, entityId TEXT NOT NULL, PRIMARY KEY(accountUserId,environmentId,dataEpoch,tagId,entityType,entityId))")
                // SQLite's ALTER TABLE cannot loosen bodyRef's NOT NULL, so editor_versions is
                // rebuilt: create the new shape, copy the rows, drop the old table and rename the
                // new one. The copy must happen before the drop.
                db.execSQL("CREATE TABLE editor_versions_new (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, id TEXT NOT NULL, noteId TEXT NOT NULL, title TEXT NOT NULL, bodyRef TEXT, origin TEXT NOT NULL, createdAt INTEGER NOT NULL, remoteId TEXT, metadata TEXT NOT NULL DEFAULT '{}', PRIMARY KEY(accountUserId,environmentId,dataEpoch,id))")
                // remoteId is set to NULL, and metadata is left out of the column list, so every
                // old version gets the '{}' default.
                db.execSQL("INSERT INTO editor_versions_new (accountUserId,environmentId,dataEpoch,id,noteId,title,bodyRef,origin,createdAt,remoteId) SELECT accountUserId,environmentId,dataEpoch,id,noteId,title,bodyRef,origin,createdAt,NULL FROM editor_versions")
                db.execSQL("DROP TABLE editor_versions")
                db.execSQL("ALTER TABLE editor_versions_new RENAME TO editor_versions")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE folders ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE folders ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
                // Existing folders get pinned 0, position 0 and visibleFields 'tags,audio_url'
                // from the column defaults.
                db.execSQL("ALTER TABLE folders ADD COLUMN visibleFields TEXT NOT NULL DEFAULT 'tags,audio_url'")
                db.execSQL("""CREATE VIRTUAL TABLE IF NOT EXISTS note_search USING FTS4(noteId TEXT NOT NULL, title TEXT NOT NULL, body TEXT NOT NULL, tokenize=unicode61)""")
                // Backfills the index from every note by joining its body_parts in partIndex order
                // with no separator. For example, parts 'Hel' (0) and 'lo' (1) give 'Hello', and a
                // note with no parts gets '' through COALESCE.
                db.execSQL("""INSERT INTO note_search(noteId, title, body) SELECT id, title,
                    COALESCE((SELECT GROUP_CONCAT(text, '') FROM (SELECT text FROM body_parts WHERE bodyRef = notes.bodyRef ORDER BY partIndex)), '') FROM notes""")
                db.execSQL("CREATE TABLE library_history (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, before TEXT NOT NULL, after TEXT NOT NULL, undone INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE history_bodies (historyId INTEGER NOT NULL, bodyRef TEXT NOT NULL, PRIMARY KEY(historyId, bodyRef))")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // task_rows and task_projects share every column but one: task_rows adds bodyRef
                // and task_projects adds pinned. Both tables key rows by scope plus id.
                for (table in listOf("task_rows", "task_projects")) {
                    val note = if (table == "task_rows") ", bodyRef TEXT NOT NULL" else ", pinned INTEGER NOT NULL"
                    db.execSQL("CREATE TABLE IF NOT EXISTS $table (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, id TEXT NOT NULL, remoteId TEXT, json TEXT NOT NULL, sequence INTEGER NOT NULL, acknowledgedSequence INTEGER NOT NULL, tailOperationId TEXT, syncStatus TEXT NOT NULL, archived INTEGER NOT NULL$note, PRIMARY KEY(accountUserId, environmentId, dataEpoch, id))")
                }
                db.execSQL("CREATE TABLE IF NOT EXISTS task_history (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, id TEXT NOT NULL, taskId TEXT NOT NULL, at INTEGER NOT NULL, kind TEXT NOT NULL, snapshot TEXT NOT NULL, bodyRef TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, id))")
            }
        }

        // The default file name embeds scope.key(), so each scope gets its own database file,
        // built from the application context.
        fun open(context: Context, scope: AccountScope, name: String = "notes-${scope.key()}.db") =
            Room.databaseBuilder(context.applicationContext, NotesDatabase::class.java, name)
                .openHelperFactory(KeepDamaged())
                .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                // Forces full sync on every open and refuses to run without WAL.
                .addCallback(object : Callback() {
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        // This runs on every open because the synchronous setting is not stored in
                        // the database file.
                        db.execSQL("PRAGMA synchronous=FULL")
                        // setJournalMode only requests WAL. Reading journal_mode back and throwing
                        // IllegalStateException unless it says 'wal' (in any case) blocks use in
                        // any other mode.
                        db.query("PRAGMA journal_mode").use { cursor ->
                            check(cursor.moveToFirst() && cursor.getString(0).equals("wal", true)) {
                                "WAL unavailable"
                            }
                        }
                    }
                })
                .build()
    }
}
