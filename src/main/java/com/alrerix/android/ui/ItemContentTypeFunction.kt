/*
 * Adapts a per-item content type lambda to lookup by index. The items list is read at call time,
 * so it must cover every index passed.
 */
package com.alrerix.android.ui

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
