/*
 * Key selector that gives every item a null key.
 */
package com.alrerix.android.ui

internal object LibrarySheetsNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
