/*
 * Maps an id to its parent id through the index; may return null.
 */
package com.alrerix.android.ui

class LibraryParentLookup(private val index: LibraryIndex) : (String) -> String? {
    override fun invoke(id: String): String? = index.parentOf(id)
}
