/*
 * Key function that ignores its argument and always returns null.
 */
package com.alrerix.android.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
