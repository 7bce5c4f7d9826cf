/*
 * Works out how much room the app content leaves at the bottom for a keyboard panel, and keeps
 * that dock state across recreation. keyboardPanelHeight picks the panel size, and
 * keyboardDockExtra passes panel plus nav into keyboardDockReserve, then subtracts what the window
 * insets already cover. The saver round-trips the panel and the keyboard height.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Reads false wherever no provider sets it.
 */
val LocalImeInsetsHandled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

val DefaultKeyboardHeight: Dp = 288.dp

/** What we reserve for the panel below the tab bar. Prefers the live [measured] keyboard height when it is positive, and otherwise falls back to [DefaultKeyboardHeight]. Always clamped to ≤ half of the window so a wrong value can't crush the tab bar. */
fun keyboardPanelHeight(measured: Dp?, window: Dp): Dp {
    // A zero or negative measurement counts as missing.
    val savedDp = measured?.takeIf { it > 0.dp }
    // Example: with no measurement in a 500dp window, the 288dp default is capped to 250dp.
    return (savedDp ?: DefaultKeyboardHeight).coerceAtMost(window / 2f)
}

/**
 * The space the keyboard dock asks the window to leave under the app content. While the panel is
 * open or [returning], this is the larger of [ime] and [panel]; otherwise it is just [ime].
 */
fun keyboardDockReserve(
    ime: Dp,
    panel: Dp,
    panelOpen: Boolean,
    returning: Boolean,
): Dp = if (!panelOpen && !returning) ime else maxOf(ime, panel)

/**
 * The extra bottom inset the app content needs, beyond the window inset: the reserve (with the
 * panel covering the nav strip too) minus the deepest window inset beneath the content (IME or
 * nav). Never negative.
 */
fun keyboardDockExtra(
    ime: Dp,
    nav: Dp,
    panel: Dp,
    panelOpen: Boolean,
    returning: Boolean,
): Dp {
    val sustained = maxOf(ime, nav)
    val reserve = keyboardDockReserve(ime, panel + nav, panelOpen, returning)
    // Example: with ime 0, nav 24, panel 288 and the panel open, this is max(24, 312) minus 24,
    // which gives 288; with the panel closed and ime 300, it gives 0.
    return (maxOf(nav, reserve) - sustained).coerceAtLeast(0.dp)
}

/** Saves the dock state as `[panel, keyboardHeight in dp or null]`. */
val KeyboardDockStateSaver: Saver<KeyboardDockState, List<Any?>> = Saver(
    save = { oldValue ->
        listOf(oldValue.panel, oldValue.keyboardHeight?.value)
    },
    restore = { value ->
        KeyboardDockState(value[0] as String?).apply {
            // Index 1 holds Dp.value as a Float, so null restores no height; the casts rely on the
            // save order.
            keyboardHeight = (value[1] as Float?)?.dp
        }
    },
)

/** Compose state for the keyboard dock, kept across recreation with [KeyboardDockStateSaver]. */
@Composable
fun rememberKeyboardDockState(initialPanel: String? = null): KeyboardDockState =
    rememberSaveable(saver = KeyboardDockStateSaver) { KeyboardDockState(initialPanel) }
