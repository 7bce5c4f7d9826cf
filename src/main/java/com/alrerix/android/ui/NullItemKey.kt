/*
 * Key function that ignores its argument and always returns null.
 */
package com.alrerix.android.ui

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?) = null
}
