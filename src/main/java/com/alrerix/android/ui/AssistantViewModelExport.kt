/*
 * Passes exported text straight to the supplied text callback, unchanged.
 */
package com.alrerix.android.ui

internal fun deliverExport(onText: (String) -> Unit, text: String) {
    onText(text)
}
