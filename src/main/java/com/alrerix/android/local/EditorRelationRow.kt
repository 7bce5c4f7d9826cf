/*
 * Holds one locally shown link between two typed entities in a scope.
 */
package com.alrerix.android.local

data class EditorRelationRow(
    val scope: AccountScope,
    val id: String,
    val fromType: String,
    val fromId: String,
    val toType: String,
    val toId: String,
)
