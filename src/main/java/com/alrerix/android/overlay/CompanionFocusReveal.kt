/*
 * Scrolls the focused element into view and, once that finishes, calls the runtime's reveal with
 * null.
 */
package com.alrerix.android.overlay

import androidx.compose.foundation.relocation.BringIntoViewRequester

class CompanionFocusReveal(
    private val focus: BringIntoViewRequester,
    private val runtime: CompanionRuntime,
) {
    suspend fun run() {
        focus.bringIntoView()
        runtime.reveal(null)
    }
}
