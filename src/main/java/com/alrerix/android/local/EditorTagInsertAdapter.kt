/*
 * Writes an EditorTagRow's id, name and color with its scope into editor_tags, replacing any row
 * that clashes on a unique key.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class EditorTagInsertAdapter : EntityInsertAdapter<EditorTagRow>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `editor_tags` (`id`,`name`,`color`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: EditorTagRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // color is bound with bindText, which takes a non-null String, so every tag row stores a
        // color value.
        statement.bindText(3, entity.color)
        statement.bindText(4, entity.scope.accountUserId)
        statement.bindText(5, entity.scope.environmentId)
        statement.bindText(6, entity.scope.dataEpoch)
    }
}
