/*
 * Holds one clip's id, text, ClipKind tag and app; entries start unpinned.
 */
package com.alrerix.android.overlay

data class ClipEntry(
    val id: String,
    val text: String,
    val kind: ClipKind,
    val app: String?,
    val at: Long,
    val pinned: Boolean = false,
)
