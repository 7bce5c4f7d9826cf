/*
 * Closes the drawer when on a tablet or when the focus flag is true.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

fun closeDrawerIfNeeded(
    tablet: Boolean,
    drawer: ShellDrawerState,
    focus: MutableState<Boolean>,
) {
    if (tablet || focus.value) drawer.close()
}
