/*
 * A key or content-type function that returns null for every item.
 */
package com.alrerix.android.ui

object TaskHistoryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
