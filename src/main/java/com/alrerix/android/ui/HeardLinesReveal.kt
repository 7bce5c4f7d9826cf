/*
 * Advances a shared line counter toward the size of the heard list, pausing before each step.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Shows the heard lines of the meeting practice one by one, 900 ms apart.
internal suspend fun revealHeardLines(heard: List<String>, lines: MutableIntState) {
    // Resumes from the counter's current value and returns at once when it already equals or
    // exceeds the list size.
    while (lines.value < heard.size) {
        delay(900)
        lines.value += 1
    }
}
