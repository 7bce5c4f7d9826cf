/*
 * Turns a per-item content-type function into a lookup by position in items.
 */
package com.alrerix.android.ui

class ItemContentTypeLookup<T>(private val contentType: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
