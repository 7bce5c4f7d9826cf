/*
 * Adapts a per-item content-type function to the index-based lookup of a list.
 */
package com.alrerix.android.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
