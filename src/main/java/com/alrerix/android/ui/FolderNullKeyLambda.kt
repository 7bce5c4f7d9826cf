/*
 * Key function that returns null for every item.
 */
package com.alrerix.android.ui

private object FolderNullKeyLambda : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
