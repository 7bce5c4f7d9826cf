/*
 * Room database for the assistant tables, kept in a separate file for each account scope. open
 * turns on WAL journaling and sets synchronous=FULL every time a connection opens. durable reads
 * that setting back inside the transaction before running the caller's block. If the setting is
 * not in effect, the write fails up front instead of committing under a weaker sync mode.
 */
package com.alrerix.android.assistant

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.KeepDamaged
import java.util.concurrent.Callable

@Database(
    entities = [
        AssistantThread::class,
        AssistantMessage::class,
        AssistantPart::class,
        AssistantOperation::class,
        AssistantPreference::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AssistantDatabase : RoomDatabase() {
    abstract fun dao(): AssistantDao

    /** Runs [block] in a transaction after verifying that the connection really uses
     *  synchronous=FULL; fails otherwise. */
    fun <T> durable(block: () -> T): T = runInTransaction(Callable {
        // The check runs inside the same transaction, just before the caller's writes.
        openHelper.writableDatabase.query("PRAGMA synchronous").use { cursor ->
            // 2 is FULL.
            if (!cursor.moveToFirst() || cursor.getInt(0) != 2) error("Check failed.")
        }
        // An exception from the check or from block rolls the transaction back; otherwise block's
        // value is returned.
        block()
    })

    companion object {
        // The file name carries the scope's key, so each account gets its own database file. The
        // application context keeps the database from holding on to a shorter-lived context.
        fun open(context: Context, scope: AccountScope): AssistantDatabase = Room.databaseBuilder(
            context.applicationContext,
            AssistantDatabase::class.java,
            "assistant-${scope.key()}.db",
        ).openHelperFactory(KeepDamaged())
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            // WAL with synchronous=FULL, so every committed transaction is synced to disk.
            .addCallback(object : RoomDatabase.Callback() {
                // synchronous is a per-connection setting, which is why durable checks it again
                // instead of trusting this callback.
                override fun onOpen(db: SupportSQLiteDatabase) {
                    db.execSQL("PRAGMA synchronous=FULL")
                }
            })
            .build()
    }
}
