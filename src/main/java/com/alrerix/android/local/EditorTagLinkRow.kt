/*
 * Links one tag id to one entity, named by type and id, within an account scope.
 */
package com.alrerix.android.local

data class EditorTagLinkRow(
    val scope: AccountScope,
    val tagId: String,
    val entityType: String,
    val entityId: String,
)
