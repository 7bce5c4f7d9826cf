/*
 * Opens a notes database file left at schema version 4 through NotesDatabase.open: the migrations
 * must bring it to the current schema that Room validates, keep its rows, and build the
 * full-text index from the bodies already stored.
 */
package com.alrerix.android.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotesDatabaseMigrationTest {
    /**
     * Resolves the legacy file's path and is passed to NotesDatabase.open together with the same
     * file name.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Its accountUserId, environmentId and dataEpoch fill the scope columns of every legacy row,
     * so the store opened for this scope can see them.
     */
    private val scope = AccountScope("user-1", "https://example.test|issuer")

    /** The tables as schema version 4 left them. */
    private val version4 = listOf(
        "CREATE TABLE notes (id TEXT NOT NULL, remoteId TEXT, title TEXT NOT NULL, bodyRef TEXT, contentHash TEXT, preview TEXT NOT NULL, metadata TEXT NOT NULL, folderId TEXT, source TEXT, icon TEXT, updatedAt INTEGER NOT NULL, archived INTEGER NOT NULL, sequence INTEGER NOT NULL, acknowledgedSequence INTEGER NOT NULL, tailOperationId TEXT, status TEXT NOT NULL, pinned INTEGER NOT NULL DEFAULT 0, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, id))",
        "CREATE TABLE folders (id TEXT NOT NULL, remoteId TEXT, name TEXT NOT NULL, parentId TEXT, metadata TEXT NOT NULL, archived INTEGER NOT NULL, tailOperationId TEXT, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, id))",
        "CREATE TABLE body_parts (bodyRef TEXT NOT NULL, partIndex INTEGER NOT NULL, text TEXT NOT NULL, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, bodyRef, partIndex))",
        "CREATE TABLE remote_shadow (entityType TEXT NOT NULL, id TEXT NOT NULL, metadata TEXT NOT NULL, contentHash TEXT, bodyRef TEXT, archived INTEGER NOT NULL, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, entityType, id))",
        "CREATE TABLE editor_bases (noteId TEXT NOT NULL, generation INTEGER NOT NULL, bodyRef TEXT NOT NULL, title TEXT NOT NULL, contentHash TEXT NOT NULL, saveSessionId TEXT NOT NULL, formatVersion INTEGER NOT NULL, editorDocumentRef TEXT, engineGeneration TEXT, engineThroughSeq INTEGER NOT NULL DEFAULT 0, engineRevision INTEGER NOT NULL DEFAULT 0, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, noteId, generation))",
        "CREATE TABLE editor_transactions (noteId TEXT NOT NULL, sequence INTEGER NOT NULL, generation INTEGER NOT NULL, bodyRef TEXT NOT NULL, title TEXT NOT NULL, operationId TEXT NOT NULL, formatVersion INTEGER NOT NULL, engineGeneration TEXT, engineSeq INTEGER, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, noteId, sequence))",
        "CREATE TABLE outbox (operationId TEXT NOT NULL, entityType TEXT NOT NULL, entityId TEXT NOT NULL, command TEXT NOT NULL, sequence INTEGER NOT NULL, payload TEXT NOT NULL, bodyRef TEXT, baseHash TEXT, dependsOn TEXT NOT NULL, saveSessionId TEXT NOT NULL, deviceId TEXT NOT NULL, state TEXT NOT NULL, attempt INTEGER NOT NULL, retryAt INTEGER NOT NULL, envelope TEXT, envelopeHash TEXT, lastError TEXT, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, operationId))",
        "CREATE TABLE id_map (entityType TEXT NOT NULL, localId TEXT NOT NULL, remoteId TEXT NOT NULL, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, entityType, localId))",
        "CREATE TABLE sync_state (name TEXT NOT NULL, value TEXT NOT NULL, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, name))",
        "CREATE TABLE conflicts (operationId TEXT NOT NULL, noteId TEXT NOT NULL, localBodyRef TEXT NOT NULL, remoteBodyRef TEXT, baseHash TEXT, localTitle TEXT NOT NULL, remoteTitle TEXT NOT NULL, remoteHash TEXT, remoteMetadata TEXT NOT NULL, sequence INTEGER NOT NULL, kind TEXT NOT NULL, resolved INTEGER NOT NULL, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, operationId))",
        "CREATE TABLE operation_receipts (operationId TEXT NOT NULL, result TEXT NOT NULL, remoteId TEXT NOT NULL, contentHash TEXT, sequence INTEGER NOT NULL, receivedAt INTEGER NOT NULL, accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, PRIMARY KEY(accountUserId, environmentId, dataEpoch, operationId))",
        "CREATE TABLE editor_versions (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, id TEXT NOT NULL, noteId TEXT NOT NULL, title TEXT NOT NULL, bodyRef TEXT, origin TEXT NOT NULL, createdAt INTEGER NOT NULL, remoteId TEXT, metadata TEXT NOT NULL DEFAULT '{}', PRIMARY KEY(accountUserId,environmentId,dataEpoch,id))",
        "CREATE TABLE editor_relations (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, id TEXT NOT NULL, fromType TEXT NOT NULL, fromId TEXT NOT NULL, toType TEXT NOT NULL, toId TEXT NOT NULL, PRIMARY KEY(accountUserId,environmentId,dataEpoch,id))",
        "CREATE TABLE editor_tags (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL, color TEXT NOT NULL, PRIMARY KEY(accountUserId,environmentId,dataEpoch,id))",
        "CREATE TABLE editor_tag_links (accountUserId TEXT NOT NULL, environmentId TEXT NOT NULL, dataEpoch TEXT NOT NULL, tagId TEXT NOT NULL, entityType TEXT NOT NULL, entityId TEXT NOT NULL, PRIMARY KEY(accountUserId,environmentId,dataEpoch,tagId,entityType,entityId))",
    )

    /** Room refuses the main thread, as the app does, so the store work runs on a worker thread. */
    private fun io(block: () -> Unit): Unit = Executors.newSingleThreadExecutor().let { pool ->
        try {
            // get() keeps the test thread waiting until the whole migration and its assertions
            // have run.
            pool.submit(Callable(block)).get()
        } catch (e: ExecutionException) {
            // Rethrows the block's own failure rather than the executor's wrapper.
            throw e.cause ?: e
        } finally {
            // The pool is made per call and ended here.
            pool.shutdown()
        }
    }

    @Test
    fun version4FileMigratesKeepsRowsAndIndexesStoredBodies() = io {
        // Passed as the third argument to NotesDatabase.open, so Room opens this hand-built file.
        val name = "notes-legacy.db"
        // getDatabasePath does not create the directory, and openOrCreateDatabase cannot create a
        // file inside a missing one.
        val file = context.getDatabasePath(name).also { it.parentFile?.mkdirs() }
        val text = "Hello migrated world"
        // One value serves as the note's bodyRef, its contentHash and the body_parts key, so
        // store.body finds the parts through the note.
        val ref = BodyCodec.hash(text)
        // use closes the raw connection before Room opens the same file below.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { legacy ->
            version4.forEach(legacy::execSQL)
            // Same order as the last three columns of each insert, so spreading scoped fills them
            // in place.
            val scoped = arrayOf(scope.accountUserId, scope.environmentId, scope.dataEpoch)
            // The omitted columns take NULL or their DEFAULT; pinned's DEFAULT 0 is what
            // assertFalse(note.pinned) reads after the migration.
            legacy.execSQL(
                "INSERT INTO notes (id, title, bodyRef, contentHash, preview, metadata, updatedAt, archived, sequence, acknowledgedSequence, status, accountUserId, environmentId, dataEpoch) VALUES ('n1', 'Old note', ?, ?, 'Hello', '{}', 1, 0, 1, 1, 'synced', ?, ?, ?)",
                arrayOf<Any>(ref, ref, *scoped),
            )
            // The body is split over two parts, stored out of order.
            legacy.execSQL("INSERT INTO body_parts VALUES (?, 1, 'migrated world', ?, ?, ?)", arrayOf<Any>(ref, *scoped))
            // Part 0 goes in last, so the readback must order by partIndex: "Hello " followed by
            // "migrated world" gives text.
            legacy.execSQL("INSERT INTO body_parts VALUES (?, 0, 'Hello ', ?, ?, ?)", arrayOf<Any>(ref, *scoped))
            // Passes scoped as it is, since its three placeholders are the only ones in this
            // insert.
            legacy.execSQL(
                "INSERT INTO folders (id, name, metadata, archived, accountUserId, environmentId, dataEpoch) VALUES ('f1', 'Old folder', '{}', 0, ?, ?, ?)",
                scoped,
            )
            // Sets SQLite's user_version, which Room reads to run the migrations starting from
            // version 4.
            legacy.version = 4
        }

        // Runs the migrations and lets Room check the resulting tables against its schema; a
        // mismatch or a missing migration throws here.
        val db = NotesDatabase.open(context, scope, name)
        try {
            val store = LocalNotesStore(db, scope)
            // Reads the row by its old id, so the migration kept the key columns and the scope
            // values.
            val note = requireNotNull(store.dao.note("n1"))
            assertFalse(note.pinned)
            // Both parts are joined in partIndex order.
            assertEquals(text, store.body(requireNotNull(note.bodyRef)))
            // The index built during the migration finds a word that is only in the stored body,
            // not in the preview "Hello".
            assertEquals(listOf("n1"), store.search("migrated").map { it.noteId })
            val folder = requireNotNull(store.dao.folder("f1"))
            // Existing folders get this visibleFields value from the migrations, since the version
            // 4 table has no such column.
            assertEquals("tags,audio_url", folder.visibleFields)
            // Existing folders start at position 0.
            assertEquals(0, folder.position)
            // The task tables of version 6 exist and take rows.
            store.db.tasks().putTask(TaskRow(scope, "t1", null, "{}", ref))
            // Exactly the one id written comes back from the migrated task table.
            assertEquals(listOf("t1"), store.db.tasks().tasks().map { it.id })
        } finally {
            // Closed in finally, so a failed assertion still releases the file.
            db.close()
        }
    }
}
