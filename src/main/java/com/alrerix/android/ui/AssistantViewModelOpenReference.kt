/*
 * Unpacks the opened pair into the two-argument callback, first then second.
 */
package com.alrerix.android.ui

internal fun deliverOpenReference(callback: (String, String) -> Unit, opened: Pair<String, String>) {
    callback(opened.first, opened.second)
}
