package com.alrerix.android.meeting

/** State of the open meeting page, as published by [MeetingBus]. */
data class MeetingLive(
    val open: Boolean = false,
    val platform: MeetingPlatform? = null,
    val inside: Boolean = false,
    val checking: Boolean = false,
    val othersHeard: Boolean = false,
    val micHeard: Boolean = false,
    val micLive: Boolean = false,
    val micUnknown: Boolean = false,
    val micMuted: Boolean = false,
    val micDenied: Boolean = false,
    val micTaken: Boolean = false,
    val micSilent: Boolean = false,
    val othersLost: Boolean = false,
    val noAudio: Boolean = false,
    val listenOnly: Boolean = false,
    val audioLeft: Boolean = false,
    val audioConnecting: Boolean = false,
    val cameraOn: Boolean = false,
    val recording: Boolean = false,
    val paused: Boolean = false,
    val recordingEnded: Boolean = false,
    val noLiveText: Boolean = false,
    val problem: String? = null,
    val problemIsError: Boolean = false,
)
