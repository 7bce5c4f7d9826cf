/*
 * Looks up the key of the item at a position; indexes outside items throw.
 */
package com.alrerix.android.ui

class ItemKeyLookupAlt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
