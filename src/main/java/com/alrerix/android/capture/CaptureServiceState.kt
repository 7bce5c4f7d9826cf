package com.alrerix.android.capture

/** UI-facing capture state kept outside the Service instance. */
data class CaptureServiceState(
    val sessionId: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val elapsed: Long = 0,
    val level: AudioLevel? = null,
    val hold: TransmissionHold? = null,
    val askingUntil: Long = 0,
    val micSilent: Boolean = false,
    val micSilentMinutes: Long = 0,
    val page: Boolean = false,
    val paused: Boolean = false,
    val resumesAlone: Boolean = false,
    val liveTextLoss: LiveTextLoss? = null,
    val spaceMinutes: Long? = null,
    val stoppedBy: PauseReason? = null,
)
