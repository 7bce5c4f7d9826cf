/*
 * Turns a per-item key function into a key lookup by list position.
 */
package com.alrerix.android.ui

internal class LibrarySheetsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
