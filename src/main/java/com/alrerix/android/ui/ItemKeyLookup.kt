/*
 * Turns a per-item key function into a key lookup by list position.
 */
package com.alrerix.android.ui

class ItemKeyLookup<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
