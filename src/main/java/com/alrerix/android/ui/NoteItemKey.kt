/*
 * Turns a caller's (index, note) key function into an index-only lazy-list key lookup.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Note

class NoteItemKey(
    private val key: (Int, Note) -> Any,
    private val items: List<Note>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
