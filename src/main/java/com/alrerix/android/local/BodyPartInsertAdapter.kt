/*
 * Binds one BodyPart, a text piece at a partIndex within a bodyRef, to a body_parts insert along
 * with its scope columns.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class BodyPartInsertAdapter : EntityInsertAdapter<BodyPart>() {
    /**
     * OR IGNORE keeps the existing row on a key clash, so inserting the same part again leaves the
     * stored text unchanged.
     */
    override fun createQuery(): String = "INSERT OR IGNORE INTO `body_parts` (`bodyRef`,`partIndex`,`text`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: BodyPart) {
        statement.bindText(1, entity.bodyRef)
        statement.bindLong(2, entity.partIndex.toLong())
        statement.bindText(3, entity.text)
        statement.bindText(4, entity.scope.accountUserId)
        statement.bindText(5, entity.scope.environmentId)
        statement.bindText(6, entity.scope.dataEpoch)
    }
}
