/*
 * Holds, as Compose state, whether an update must be installed, the reason, the days waited, and
 * whether browsing is allowed meanwhile.
 */
package com.alrerix.android.system

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether an update is required before the app may go on, and why.
 *
 * [browsing] lets the person look around while an update is required.
 */
object UpdateGate {
    var required by mutableStateOf(false)
    var why by mutableStateOf(RequiredWhy.Unsupported)
    var waitingDays by mutableStateOf(0)

    var browsing by mutableStateOf(false)

    /** Whether capture must stay closed; when it must, browsing ends as well. */
    fun holdsCapture(): Boolean {
        if (!required) return false
        // Asking while an update is required clears browsing as a side effect.
        browsing = false
        return true
    }
}
