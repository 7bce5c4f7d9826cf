/*
 * A content type function that returns null for every item it is given.
 */
package com.alrerix.android.ui

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
