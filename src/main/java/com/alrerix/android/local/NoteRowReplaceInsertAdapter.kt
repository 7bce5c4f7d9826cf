/*
 * Writes a whole NoteRow into notes with INSERT OR REPLACE, so saving a note whose key already
 * exists swaps the old row for the new one rather than failing. bind walks the twenty placeholders
 * in createQuery's column order. Nullable strings become SQL NULL, booleans become 1 or 0, and the
 * AccountScope fills the last three columns. Adding a column means changing the query and the
 * index numbers together.
 */
package com.alrerix.android.local

import android.annotation.SuppressLint
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@SuppressLint("RestrictedApi")
internal class NoteRowReplaceInsertAdapter : EntityInsertAdapter<NoteRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `notes` (`id`,`remoteId`,`title`,`bodyRef`,`contentHash`,`preview`,`metadata`,`folderId`,`source`,`icon`,`updatedAt`,`archived`,`sequence`,`acknowledgedSequence`,`tailOperationId`,`status`,`pinned`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    protected override fun bind(statement: SQLiteStatement, `entity`: NoteRow) {
        statement.bindText(1, entity.id)
        val _tmpremoteId: String? = entity.remoteId
        if (_tmpremoteId == null) {
            statement.bindNull(2)
        } else {
            statement.bindText(2, _tmpremoteId)
        }
        statement.bindText(3, entity.title)
        val _tmpbodyRef: String? = entity.bodyRef
        if (_tmpbodyRef == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpbodyRef)
        }
        val _tmpcontentHash: String? = entity.contentHash
        if (_tmpcontentHash == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpcontentHash)
        }
        statement.bindText(6, entity.preview)
        statement.bindText(7, entity.metadata)
        val _tmpfolderId: String? = entity.folderId
        if (_tmpfolderId == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpfolderId)
        }
        val _tmpsource: String? = entity.source
        if (_tmpsource == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmpsource)
        }
        val _tmpicon: String? = entity.icon
        if (_tmpicon == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpicon)
        }
        statement.bindLong(11, entity.updatedAt)
        // SQLite has no boolean type, so archived is stored as 1 for true and 0 for false,
        // matching the INTEGER NOT NULL DEFAULT 0 form used for pinned.
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.sequence)
        statement.bindLong(14, entity.acknowledgedSequence)
        val _tmptailOperationId: String? = entity.tailOperationId
        if (_tmptailOperationId == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmptailOperationId)
        }
        statement.bindText(16, entity.status)
        // pinned uses the same 1/0 form; rows that existed before the 1-to-2 migration got 0 by
        // default.
        val _tmp_1: Int = if (entity.pinned) 1 else 0
        statement.bindLong(17, _tmp_1.toLong())
        // The scope's three parts go to the final columns, at indices 18 to 20.
        val _tmpscope: AccountScope = entity.scope
        statement.bindText(18, _tmpscope.accountUserId)
        statement.bindText(19, _tmpscope.environmentId)
        statement.bindText(20, _tmpscope.dataEpoch)
    }
}
