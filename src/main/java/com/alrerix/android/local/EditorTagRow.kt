/*
 * Holds one tag's id, name and color under an account scope, with value-based equality.
 */
package com.alrerix.android.local

data class EditorTagRow(
    val scope: AccountScope,
    val id: String,
    val name: String,
    val color: String,
)
