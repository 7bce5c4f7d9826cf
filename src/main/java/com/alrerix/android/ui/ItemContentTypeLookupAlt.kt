/*
 * Returns the content type of the item at a given position in items.
 */
package com.alrerix.android.ui

class ItemContentTypeLookupAlt<T>(private val contentType: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
