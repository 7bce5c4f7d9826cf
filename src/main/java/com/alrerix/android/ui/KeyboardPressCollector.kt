/*
 * Opens the keyboard dock whenever a press starts; releases, cancels and other interactions are
 * ignored.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

internal class KeyboardPressCollector(
    private val dock: KeyboardDockState,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Press) dock.showKeyboard()
    }
}
