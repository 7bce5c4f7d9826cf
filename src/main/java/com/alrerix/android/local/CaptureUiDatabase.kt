/*
 * Room database holding the capture tables, opened per account scope as its own file with
 * write-ahead logging and FULL synchronous writes. durable wraps a block in a transaction that
 * first confirms the connection's synchronous setting.
 */
package com.alrerix.android.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [CaptureRow::class, CaptureSetting::class, CaptureOperation::class, CaptureTextPart::class], version = 8, exportSchema = false)
abstract class CaptureUiDatabase : RoomDatabase() {
    abstract fun dao(): CaptureUiDao

    // Runs the block in a transaction, refusing to proceed unless synchronous is FULL (2).
    fun <T> durable(block: () -> T): T = runInTransaction<T> {
        // check throws IllegalStateException for any other value, so a connection at NORMAL (1)
        // aborts before block runs.
        openHelper.writableDatabase.query("PRAGMA synchronous").use {
            check(it.moveToFirst() && it.getInt(0) == 2)
        }
        block()
    }
    companion object {
        /**
         * The file name embeds scope.key(), giving each account a separate database, and onOpen
         * sets the synchronous value that durable requires.
         */
        fun open(context: Context, scope: AccountScope): CaptureUiDatabase =
            Room.databaseBuilder(context.applicationContext, CaptureUiDatabase::class.java, "capture-ui-${scope.key()}.db")
                .openHelperFactory(KeepDamaged())
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .addCallback(object : RoomDatabase.Callback() { override fun onOpen(db: SupportSQLiteDatabase) { db.execSQL("PRAGMA synchronous=FULL") } })
                .build()
    }
}
