/*
 * Adapts a per-item content-type function to index-based lookup over items; the result may be
 * null.
 */
package com.alrerix.android.ui

class TaskHistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
