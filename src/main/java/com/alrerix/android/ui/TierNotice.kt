package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Remembers which value a tier notice has already been shown for. */
object TierNotice {
    /** The value the user has been told about; null until a notice is shown. */
    var shownFor by mutableStateOf<String?>(null)
}
