/*
 * Defines the closed set of actions the room's UI can send, as one sealed interface. Payload-free
 * actions are data objects, and actions that carry a value are data classes. Because the interface
 * is sealed, a handler's exhaustive `when` must cover every variant, so adding one forces each
 * such handler to change.
 */
package com.alrerix.android.meeting

/** Everything the UI can ask of the room. */
sealed interface RoomAct {
    // Live controls.
    data object Pause : RoomAct
    /**
     * Each data object has a single instance, so a handler matches it by `is` or by equality
     * without reading any fields.
     */
    data object Resume : RoomAct
    data object ToggleCaptions : RoomAct
    data object ToggleOriginal : RoomAct
    /** Minimise the room. */
    data object Minimize : RoomAct
    /** Tap one page control. */
    data class Tap(val control: PageControl) : RoomAct
    /** A page control's panel, or none. */
    data class Panel(val control: PageControl?) : RoomAct
    /** A notice's action, by the index of the chosen button. */
    data class NoticeAction(val notice: RoomNotice, val index: Int) : RoomAct
    /** Move to the next notice. */
    data object NextNotice : RoomAct
    /** Put a notice away. */
    data class Dismiss(val notice: RoomNotice) : RoomAct
    data object Translate : RoomAct
    data object AskAi : RoomAct
    data object Photo : RoomAct
    data object SaveOut : RoomAct
    data object Reenter : RoomAct
    /**
     * The emoji is a plain String, and nothing here checks its content.
     */
    data class React(val emoji: String) : RoomAct
    data object CopyWarning : RoomAct
    data object Reload : RoomAct
    /**
     * Both codes are nullable, so null is a legal choice that handlers must accept.
     */
    data class SetLanguage(val code: String?) : RoomAct
    data class SetTarget(val code: String?) : RoomAct
    /** Open a sheet. */
    data class Open(val sheet: RoomSheet) : RoomAct

    data object CloseSheet : RoomAct

    /** An option, by its key. */
    data class Option(val key: String) : RoomAct
    // Recording choices.
    data object EndRecording : RoomAct
    data object SaveAudioOnly : RoomAct
    data object RecordAgain : RoomAct
    data object GoToNote : RoomAct
    // Choose the audio output.
    data class Output(val output: AudioOutput) : RoomAct
    // Choose a folder by id.
    data class SetFolder(val id: String?) : RoomAct
    data object Close : RoomAct
    // Ending the meeting, and copying the passcode.
    data object EndMeeting : RoomAct
    data object EndForAll : RoomAct
    data object CopyPasscode : RoomAct
    // Notes text.
    data class Notes(val text: String) : RoomAct
    /**
     * Data classes compare by value, so two Level actions with equal levels are equal.
     */
    data class Level(val level: RoomLevel) : RoomAct
    data object Leave : RoomAct
}
