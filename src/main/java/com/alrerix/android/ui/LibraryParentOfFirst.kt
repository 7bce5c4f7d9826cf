/*
 * Exposes LibraryIndex.parentOf as a plain function from a path to the string parentOf returns.
 */
package com.alrerix.android.ui

internal class LibraryParentOfFirst(
    private val receiver: LibraryIndex,
) : (String) -> String? {
    override fun invoke(path: String): String? = receiver.parentOf(path)
}
