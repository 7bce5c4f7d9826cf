/*
 * Maps index i to contentType(items[i]); the result is typed nullable, yet the given function
 * never returns null.
 */
package com.alrerix.android.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
