/*
 * Wraps LibraryIndex.parentOf as a function from path string to parent path string.
 */
package com.alrerix.android.ui

internal class LibraryParentOfSecond(
    private val receiver: LibraryIndex,
) : (String) -> String? {
    override fun invoke(path: String): String? = receiver.parentOf(path)
}
