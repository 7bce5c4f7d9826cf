/*
 * A content-type function that gives every item the same null type.
 */
package com.alrerix.android.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
