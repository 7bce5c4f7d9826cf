/*
 * Holds one immutable snapshot of a meeting room's screen state, from platform and stage to audio,
 * captions, panels and entry progress; being a data class, it is changed by copying with new
 * values.
 */
package com.alrerix.android.meeting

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
