package com.alrerix.android.ui

/** Everything the guided-setup card renders, gathered into one value. */
data class GuideView(
    val progress: GuideProgress,
    val transcript: GuideTranscript = GuideTranscript.Idle,
    val micReady: Boolean = false,
    val bubbleOn: Boolean = false,
    val bubbleAccepted: Boolean = false,
    val bubbleOverlay: Boolean = false,
    val take: GuideTake = GuideTake.Idle,
    val dictated: String? = null,
    val dictatedTitle: String? = null,
    val bubbleResult: String? = null,
    val takeKept: Boolean = true,
)
