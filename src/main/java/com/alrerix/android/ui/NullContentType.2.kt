/*
 * One shared instance serves every item, so all items report the same null content type.
 */
package com.alrerix.android.ui

/** Default item content type: always null. */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
