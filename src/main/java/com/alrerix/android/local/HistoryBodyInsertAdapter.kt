/*
 * Links a history id to a bodyRef. INSERT OR IGNORE silently skips a pair already present under
 * the (historyId, bodyRef) primary key, so a repeated link leaves the table unchanged.
 */
package com.alrerix.android.local

import android.annotation.SuppressLint
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@SuppressLint("RestrictedApi")
internal class HistoryBodyInsertAdapter : EntityInsertAdapter<HistoryBody>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `history_bodies` (`historyId`,`bodyRef`) VALUES (?,?)"
    protected override fun bind(statement: SQLiteStatement, `entity`: HistoryBody) {
        statement.bindLong(1, entity.historyId)
        statement.bindText(2, entity.bodyRef)
    }
}
