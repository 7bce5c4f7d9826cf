/*
 * Suspend callback that hides the software keyboard, and does nothing when no keyboard controller
 * is available.
 */
package com.alrerix.android.ui

import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

private class AssistantKeyboardHide(
    private val keyboard: SoftwareKeyboardController?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        keyboard?.hide()
    }
}
