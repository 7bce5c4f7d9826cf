/*
 * Turns an item content-type function into a lookup by index over a fixed list.
 */
package com.alrerix.android.ui

private class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
