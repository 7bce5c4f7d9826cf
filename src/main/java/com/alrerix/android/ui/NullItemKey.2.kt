/*
 * Key function that ignores its argument and always returns null.
 */
package com.alrerix.android.ui

private object NullItemKey : (Any?) -> Any? { override fun invoke(o: Any?) = null }
