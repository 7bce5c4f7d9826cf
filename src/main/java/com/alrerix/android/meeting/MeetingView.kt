package com.alrerix.android.meeting

/**
 * What the meeting screen shows — the whole page state as one value.
 */
data class MeetingView(
    val stage: MeetingStage,
    val notices: List<RoomNotice> = emptyList(),
    /** Notices that carry arguments → their arg list. */
    val noticeArgs: Map<RoomNotice, List<String>> = emptyMap(),
    val micMuted: Boolean = false,
    val hostMuted: Boolean = false,
    val othersHeard: Boolean = false,
    val othersSounded: Boolean = false,
    val micHeard: Boolean = false,
    val micLive: Boolean = false,
    val cameraOn: Boolean = false,
    val chatUnread: Int = 0,
    val isHost: Boolean = false,
    /** The control chips this page has. */
    val controls: Set<PageControl> = emptySet(),
    /** Which in-page panel is open, if any. */
    val panel: PageControl? = null,
    val audioLeft: Boolean = false,
    val listenOnly: Boolean = false,
    val othersLost: Boolean = false,
    val noAudio: Boolean = false,
    val audioConnecting: Boolean = false,
    val audioIn: Boolean = false,
    val micTaken: Boolean = false,
    val micDenied: Boolean = false,
    val micUnknown: Boolean = false,
    val micSilence: MicSilence? = null,
    /** Why the page is over, if it is. */
    val endReason: RoomNotice? = null,
    val leftByPage: Boolean = false,
    val meetingNumber: String? = null,
    val passcode: String? = null,
    val joinLabel: String? = null,
    val again: EntryAgain? = null,
    val entryStep: EntryStep? = null,
    /** Which entry attempt the current [entryStep] describes. */
    val entryTries: Int = 1,
    val entryRefused: Boolean = false,
    val micMeasured: Boolean = false,
) {
    /** Audio reaches us: incoming, or listen-only and no longer connecting. */
    val audioCarries: Boolean get() = audioIn || (listenOnly && !audioConnecting)
}
