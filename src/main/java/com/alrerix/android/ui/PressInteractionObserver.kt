/*
 * Suspends while collecting the source's interactions and hands each one to
 * KeyboardPressCollector.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.interaction.MutableInteractionSource

internal suspend fun observePressInteractions(
    press: MutableInteractionSource,
    dock: KeyboardDockState,
) {
    press.interactions.collect(KeyboardPressCollector(dock))
}
