package com.alrerix.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the scroll state of a container together with whether it should stay
 * at its end.
 */
internal class FollowTail(val state: ScrollState) {
    /** True while the view should be kept at the end. */
    var following by mutableStateOf(true)
}
