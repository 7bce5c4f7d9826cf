/*
 * Turns a list index into the content type of the item at that position, passing any null result
 * through unchanged.
 */
package com.alrerix.android.ui

class FlowItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
