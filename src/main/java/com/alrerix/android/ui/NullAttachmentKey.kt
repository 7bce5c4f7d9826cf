/*
 * Attachment key function that ignores the item and always returns null.
 */
package com.alrerix.android.ui

private object NullAttachmentKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
