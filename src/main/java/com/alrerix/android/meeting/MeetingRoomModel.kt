/*
 * Pure decision functions for the room. They map stage, open sheet, panel and recording state to
 * what BACK does, which sheet shows, how the room ends and when the lobby wait started.
 */
package com.alrerix.android.meeting


/** The room is in the call, recording or not. */
val RoomStage.inCall: Boolean get() = this == RoomStage.INSIDE || this == RoomStage.NOT_RECORDING

/** The sheet shown when leaving the call. */
fun exitSheet(stage: RoomStage): RoomSheet =
    if (stage == RoomStage.NOT_RECORDING) RoomSheet.CONFIRM_LEAVE else RoomSheet.FINISH

/** What the BACK press does in the room. */
fun roomBack(
    stage: RoomStage,
    sheet: RoomSheet,
    panel: PageControl?,
    recording: Boolean,
): RoomAct = if (stage == RoomStage.OUT) RoomAct.SaveAudioOnly
else when {
    // Order matters: an open sheet closes first, then a panel, then a room in a call leaves
    // through a sheet. Only outside a call does recording choose between Close and Minimize.
    sheet != RoomSheet.NONE -> RoomAct.CloseSheet
    panel != null -> RoomAct.Panel(null)
    stage.inCall -> RoomAct.Open(exitSheet(stage))
    !recording -> RoomAct.Close
    else -> RoomAct.Minimize
}

/** The sheet to show: the "out" sheet when out of the meeting and no other sheet is open. */
fun shownSheet(out: Boolean, sheet: RoomSheet): RoomSheet =
    if (out && sheet == RoomSheet.NONE) RoomSheet.OUT else sheet

/** How the room ends once the meeting view is gone. */
fun roomEnd(
    view: MeetingView,
    recording: Boolean,
    wasInside: Boolean,
    siguesAsked: Boolean,
    outOfSight: Boolean,
): RoomEnd = when {
    view.leftByPage -> if (recording) RoomEnd.Save(false) else RoomEnd.Close(true)
    !recording && !wasInside -> RoomEnd.Close(false)
    // A page-given end reason skips this branch and leaves it to outOfSight. For example,
    // siguesAsked true, endReason null and outOfSight false gives Save(false), while a non-null
    // endReason with outOfSight false gives Ask.
    siguesAsked && view.endReason == null -> RoomEnd.Save(outOfSight)
    outOfSight -> RoomEnd.Save(true)
    else -> RoomEnd.Ask(view.endReason)
}

/** Since when the room has been waiting to be let in, or -1 when it is not waiting. */
fun waitingSince(lobbyAt: Long, stage: MeetingStage, step: EntryStep? = null): Long =
    if (lobbyAt >= 0L && (stage == MeetingStage.LOBBY || step == EntryStep.ADMIT)) lobbyAt else -1L

/*
 * Holds one immutable snapshot of a meeting room's screen state, from platform and stage to audio,
 * captions, panels and entry progress; being a data class, it is changed by copying with new
 * values.
 */
/**
 * Only platform and stage must be given; live is built from that same platform by default, output
 * starts on SPEAKER, which the default outputs set contains, and waitingSinceMs starts at -1
 * rather than zero.
 */
data class MeetingRoomModel(
    val platform: MeetingPlatform,
    val stage: RoomStage,
    val live: MeetingLive = MeetingLive(true, platform),
    val elapsedMs: Long = 0,
    val othersLevel: Float = 0f,
    val micLevel: Float = 0f,
    val level: RoomLevel = RoomLevel.FULL,
    val sheet: RoomSheet = RoomSheet.NONE,
    val liveLine: String = "",
    val liveTranslated: String? = null,
    val turns: List<RoomTurn> = emptyList(),
    val notes: String = "",
    val captions: Boolean = true,
    val original: Boolean = false,
    val chatUnread: Int = 0,
    val photos: Int = 0,
    val isHost: Boolean = false,
    val ownBar: Boolean = true,
    val barForPanel: Boolean = false,
    val joinLabel: String? = null,
    val again: EntryAgain? = null,
    val entry: EntryProgress? = null,
    val controls: Set<PageControl> = emptySet(),
    val panel: PageControl? = null,
    val notice: RoomNoticeShown? = null,
    val meetingNumber: String? = null,
    val passcode: String? = null,
    val link: String = "",
    val output: AudioOutput = AudioOutput.SPEAKER,
    val outputs: Set<AudioOutput> = setOf(AudioOutput.SPEAKER, AudioOutput.EARPIECE),
    val waitingSinceMs: Long = -1,
    val outReason: RoomNotice? = null,
    val options: RoomOptions = RoomOptions(),
    val hasRecording: Boolean = false
)
