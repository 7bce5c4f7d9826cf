/*
 * Links a tag to an entity by writing tagId, entityType and entityId with the scope columns into
 * editor_tag_links.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class EditorTagLinkInsertAdapter : EntityInsertAdapter<EditorTagLinkRow>() {
    /**
     * OR REPLACE replaces a clashing row rather than raising an error, so inserting a link that
     * already exists still succeeds.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `editor_tag_links` (`tagId`,`entityType`,`entityId`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: EditorTagLinkRow) {
        statement.bindText(1, entity.tagId)
        statement.bindText(2, entity.entityType)
        statement.bindText(3, entity.entityId)
        statement.bindText(4, entity.scope.accountUserId)
        statement.bindText(5, entity.scope.environmentId)
        statement.bindText(6, entity.scope.dataEpoch)
    }
}
