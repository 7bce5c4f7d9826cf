/*
 * Gives each index the content type that contentType returns for its item.
 */
package com.alrerix.android.ui

private class FolderContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
