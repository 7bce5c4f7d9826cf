/*
 * Overwrites any earlier screen error with the given message.
 */
package com.alrerix.android.ui

/// Surfaces a share failure as the screen error.
internal fun AppViewModel.reportShareError(message: String) {
    error = message
}
