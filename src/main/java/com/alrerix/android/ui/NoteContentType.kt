/*
 * Reports one constant content type for all note rows, so the lazy list can reuse their
 * compositions.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Note

class NoteContentType(private val items: List<Note>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // Every note row shares one content type; the item itself is not inspected.
        items[i]
        return "noteRow"
    }
}
