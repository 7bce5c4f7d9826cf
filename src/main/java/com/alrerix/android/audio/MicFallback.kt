package com.alrerix.android.audio

/** What to tell the user about the mic they can actually have. */
data class MicFallback(
    /** The mic they PICKED, named as it's labelled everywhere else. */
    val name: String,
    /** true = capture runs through a mic that ISN'T theirs. false = the mic they want is not connected right now. */
    val refused: Boolean,
)
