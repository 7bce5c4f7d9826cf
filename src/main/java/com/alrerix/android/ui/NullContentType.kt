/*
 * A content-type function that gives every item the same null type.
 */
package com.alrerix.android.ui

/** Default item content type: always null. */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
