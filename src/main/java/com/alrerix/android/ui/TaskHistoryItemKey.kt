/*
 * Adapts a per-item key function to index-based lookup; an index outside items throws.
 */
package com.alrerix.android.ui

class TaskHistoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
