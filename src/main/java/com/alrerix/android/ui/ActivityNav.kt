/*
 * Both properties are Compose snapshot state, so readers recompose on change.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable navigation requests shared across the app.
 */
object ActivityNav {
    // Pending request: a target index and the trash type to show (null for none).
    var request by mutableStateOf<Pair<Int, TrashType?>?>(null)

    var notices by mutableStateOf(false)

    /**
     * Requests index 2 with the given trash type, replacing any pending request.
     */
    fun trash(type: TrashType) { request = 2 to type }
}
