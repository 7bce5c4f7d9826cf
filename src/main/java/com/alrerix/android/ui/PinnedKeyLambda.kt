/*
 * Keys each pinned list index by passing the index and its item to key.
 */
package com.alrerix.android.ui

private class PinnedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
