/*
 * Inserts one library_history entry, which holds a before and after text pair plus an undone flag.
 */
package com.alrerix.android.local

import android.annotation.SuppressLint
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@SuppressLint("RestrictedApi")
internal class LibraryHistoryInsertAdapter : EntityInsertAdapter<LibraryHistory>() {
    /**
     * nullif turns an id of 0 into NULL, so AUTOINCREMENT picks the next id; any other id is
     * stored as given.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `library_history` (`id`,`before`,`after`,`undone`) VALUES (nullif(?, 0),?,?,?)"
    protected override fun bind(statement: SQLiteStatement, `entity`: LibraryHistory) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.before)
        statement.bindText(3, entity.after)
        val _tmp: Int = if (entity.undone) 1 else 0
        statement.bindLong(4, _tmp.toLong())
    }
}
