/*
 * Keys each index by applying key to the item there.
 */
package com.alrerix.android.ui

private class FolderKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
