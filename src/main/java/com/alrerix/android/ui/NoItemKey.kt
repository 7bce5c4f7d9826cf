/*
 * Key function that returns null for every item, whatever its value.
 */
package com.alrerix.android.ui

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
