/*
 * Turns a press on an interaction source into a delayed long-press action. rememberLongPress
 * watches the source for presses, waits out what remains of the long-press timeout, then gives
 * haptic feedback and runs the latest callback. It marks the shared LongPress as fired when that
 * happens. longPressAction separately offers the same kind of callback to accessibility services
 * as a semantic long click.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

@Composable
fun rememberLongPress(onLong: (() -> Unit)?): LongPress {
    val press = remember { LongPress(MutableInteractionSource()) }
    // The effect runs for a long time, so it reads the newest callback through this state instead
    // of restarting whenever the lambda changes.
    val current = rememberUpdatedState(onLong)
    val timeout = LocalViewConfiguration.current.longPressTimeoutMillis
    val tapTimeout = android.view.ViewConfiguration.getTapTimeout().toLong()
    val haptics = LocalHapticFeedback.current
    // press is remembered, so the collector restarts only when the long-press timeout changes.
    LaunchedEffect(press, timeout) {
        // collectLatest cancels a pending wait as soon as the next interaction arrives, such as a
        // Release or Cancel, so letting go early never fires.
        press.interaction.interactions.collectLatest { interaction ->
            if (interaction !is PressInteraction.Press) return@collectLatest
            press.fired = false
            // With no callback, fired stays false and nothing waits.
            val action = current.value ?: return@collectLatest
            // Нажатие уже длится tapTimeout, пока его распознают как Press.
            delay((timeout - tapTimeout).coerceAtLeast(0L))
            press.fired = true
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            action()
        }
    }
    return press
}

/**
 * The semantics are added only for a non-null callback, and returning true marks the long click as
 * handled.
 */
fun Modifier.longPressAction(
    label: String,
    onLong: (() -> Unit)?,
): Modifier = if (onLong == null) this else semantics { onLongClick(label) { onLong(); true } }
