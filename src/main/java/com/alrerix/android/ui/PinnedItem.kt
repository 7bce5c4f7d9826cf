/*
 * Holds one pinned entry, either a folder or a note.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note

data class PinnedItem(
    val folder: Folder? = null,
    val note: Note? = null,
) {
    /**
     * A set folder wins even when a note is also set; with neither set, requireNotNull throws.
     */
    val key: String
        get() = folder?.let { "folder:${it.id}" } ?: "note:${requireNotNull(note).id}"
}
