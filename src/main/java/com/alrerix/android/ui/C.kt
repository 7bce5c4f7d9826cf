/*
 * Each label key maps to a string resource id through the res property, so a caller can hold a
 * compile-checked enum value and look up the text by id. Every entry's res points at an R.string
 * id with the cui_ prefix, and removing that resource breaks the build rather than failing at
 * runtime. Declaration order fixes each entry's ordinal and its position in entries. Because name
 * and valueOf use the Kotlin identifiers, renaming an entry changes name-based lookups, while the
 * resource id can change on its own.
 */
package com.alrerix.android.ui

import com.alrerix.android.R

/**
 * Recorder-screen labels, each backed by a string resource.
 */
enum class C(val res: Int) {

    /**
     * res is an Int resource id, not text, so it has to be resolved through a string lookup before
     * it can be displayed.
     */
    TranslateTo(R.string.cui_translate_to),
    SeparateShort(R.string.cui_separate_short),
    PeopleShort(R.string.cui_people_short),
    AwaitingSpeech(R.string.cui_awaiting_speech),
    SongMode(R.string.cui_song_mode),
    CaptionTranslation(R.string.cui_caption_translation),
    CaptionTarget(R.string.cui_caption_target),
    CaptionWait(R.string.cui_caption_wait),
    PremiumLive(R.string.cui_premium_live),
    LiveTranslation(R.string.cui_live_translation),
    RetryPhoto(R.string.cui_retry_photo),
    AudioMissing(R.string.cui_audio_missing),
    VersionsView(R.string.cui_versions_view),
    VersionsPending(R.string.cui_versions_pending),
    CheckResult(R.string.cui_check_result),
    Meeting(R.string.cui_meeting),
    Read(R.string.cui_read),
    Dictating(R.string.cui_dictating),
    Recording(R.string.cui_recording),

    /**
     * A new block starts here. The blank line is only visual and does not affect ordinal, which
     * keeps counting on from the entry above.
     */
    Options(R.string.cui_options),
    Start(R.string.cui_start),
    Notice(R.string.cui_notice),
    NoticeBody(R.string.cui_notice_body),
    Remember(R.string.cui_remember),
    Cancel(R.string.cui_cancel),
    Finish(R.string.cui_finish),
    /**
     * Cancel and CancelSafe are distinct entries with distinct resources, so changing the text of
     * one leaves the other as it is.
     */
    CancelSafe(R.string.cui_cancel_safe),
    Saving(R.string.cui_saving),
    Saved(R.string.cui_saved),
    StartDictation(R.string.cui_start_dictation),
    Low(R.string.cui_low),
    /**
     * This Original is C.Original, unrelated to Skin.Original in the same package, so code that
     * uses both must qualify the name.
     */
    Original(R.string.cui_original),
    Translation(R.string.cui_translation),
    Photo(R.string.cui_photo),
    Mark(R.string.cui_mark),
    Pause(R.string.cui_pause),
    Resume(R.string.cui_resume),
    Expand(R.string.cui_expand),
    NotesHint(R.string.cui_notes_hint),
    /**
     * Empty is a label like the others, not an absent value. C has no null or default entry.
     */
    Empty(R.string.cui_empty),
    Call(R.string.cui_call),
    CallBody(R.string.cui_call_body),
    Recovered(R.string.cui_recovered),
    RecoveredBody(R.string.cui_recovered_body),
    Keep(R.string.cui_keep),
    Continue(R.string.cui_continue),
    TranscribeNote(R.string.cui_transcribe_note),
    Offline(R.string.cui_offline),
    Reconnect(R.string.cui_reconnect),
    Finished(R.string.cui_finished),
    Summary(R.string.cui_summary),
    Generate(R.string.cui_generate),
    Insert(R.string.cui_insert),
    Discard(R.string.cui_discard),
    SummarySafe(R.string.cui_summary_safe),
    Speakers(R.string.cui_speakers),
    Rename(R.string.cui_rename),
    Language(R.string.cui_language),
    Detect(R.string.cui_detect),
    File(R.string.cui_file),
    Link(R.string.cui_link),
    Choose(R.string.cui_choose),
    Change(R.string.cui_change),
    SaveIn(R.string.cui_save_in),
    NewNote(R.string.cui_new_note),
    ThisNote(R.string.cui_this_note),
    NewFolder(R.string.cui_new_folder),
    Folder(R.string.cui_folder),
    Transcribe(R.string.cui_transcribe),
    Cost(R.string.cui_cost),
    Separate(R.string.cui_separate),
    People(R.string.cui_people),
    Batch(R.string.cui_batch),
    /**
     * The Archive entries share a prefix only by name. The enum groups nothing, so the only way to
     * list them is by filtering entries.
     */
    ArchiveTitle(R.string.cui_archive_title),
    ArchiveSkipped(R.string.cui_archive_skipped),
    ArchiveAdd(R.string.cui_archive_add),
    ArchiveExtracting(R.string.cui_archive_extracting),
    ArchiveTotal(R.string.cui_archive_total),
    Add(R.string.cui_add),
    All(R.string.cui_all),
    Failed(R.string.cui_failed),
    Ready(R.string.cui_ready),
    Pending(R.string.cui_pending),
    SelectAll(R.string.cui_select_all),
    Clear(R.string.cui_clear),
    Remove(R.string.cui_remove),
    Retry(R.string.cui_retry),
    RetryAll(R.string.cui_retry_all),
    BatchSafe(R.string.cui_batch_safe),
    Retranscribe(R.string.cui_retranscribe),

    Punctuation(R.string.cui_punctuation),
    Automatic(R.string.cui_automatic),
    AddSummary(R.string.cui_add_summary),
    Versions(R.string.cui_versions),
    Recordings(R.string.cui_recordings),
    Trash(R.string.cui_trash),
    SavedTab(R.string.cui_saved_tab),
    NothingDeleted(R.string.cui_nothing_deleted),
    Listen(R.string.cui_listen),
    RestoreAudio(R.string.cui_restore_audio),
    Purge(R.string.cui_purge),
    /**
     * CancelMeeting, CancelMeetingTitle and CancelMeetingBody are backed by three separate ids.
     * The enum keeps no link between them, so code that shows them together must pick each entry
     * itself.
     */
    CancelMeeting(R.string.cui_cancel_meeting),
    CancelMeetingTitle(R.string.cui_cancel_meeting_title),
    CancelMeetingBody(R.string.cui_cancel_meeting_body),
    KeepRecording(R.string.cui_keep_recording),
    KeepCancelled(R.string.cui_keep_cancelled),
    CancelledUntil(R.string.cui_cancelled_until),
    CancelledKept(R.string.cui_cancelled_kept),
    PurgeBody(R.string.cui_purge_body),
    LinkOld(R.string.cui_link_old),
    LinkOldBody(R.string.cui_link_old_body),

    Download(R.string.cui_download),
    Back10(R.string.cui_back10),
    Forward10(R.string.cui_forward10),
    Speed(R.string.cui_speed),
    Stop(R.string.cui_stop),
    SpeechProgress(R.string.cui_speech_progress),
    SpeechStream(R.string.cui_speech_stream),
    Screen(R.string.cui_screen),
    Once(R.string.cui_once),
    Continuous(R.string.cui_continuous),
    Frequency(R.string.cui_frequency),
    Source(R.string.cui_source),
    Target(R.string.cui_target),
    Opacity(R.string.cui_opacity),
    Region(R.string.cui_region),
    ScreenPending(R.string.cui_screen_pending),
    SystemAudio(R.string.cui_system_audio),
    SystemPending(R.string.cui_system_pending),
    Subtitles(R.string.cui_subtitles),
    Later(R.string.cui_later),
    Browser(R.string.cui_browser),
    BrowserPending(R.string.cui_browser_pending),
    PunctuationPending(R.string.cui_punctuation_pending),
    /**
     * C.Error is an enum entry holding a resource id, not a Throwable. It shares only its simple
     * name with kotlin.Error.
     */
    Error(R.string.cui_error),
    ProviderPending(R.string.cui_provider_pending),
    DeliveryPending(R.string.cui_delivery_pending),
    Working(R.string.cui_working),
    Activity(R.string.cui_activity),
    Open(R.string.cui_open),
    Back(R.string.cui_back),
    Close(R.string.cui_close),
    DestinationRequired(R.string.cui_destination_required),
    Delivered(R.string.cui_delivered),
    Awaiting(R.string.cui_awaiting),
    MarkSaved(R.string.cui_mark_saved),
    Name(R.string.cui_name),
    Text(R.string.cui_text),
    Translate(R.string.cui_translate),
    NoResults(R.string.cui_no_results),
    SearchLanguage(R.string.cui_search_language),

    /**
     * No and Yes are plain labels. Their order in this block gives No the lower ordinal, so
     * sorting by ordinal lists No first.
     */
    No(R.string.cui_no),
    Yes(R.string.cui_yes),
    LegacyCount(R.string.cui_legacy_count),
    Speaker(R.string.cui_speaker),
    CostUnknown(R.string.cui_cost_unknown),
    KeepsRecording(R.string.cui_keeps_recording),
    Paused(R.string.cui_paused),
    ToLanguage(R.string.cui_to_language),
    RecoveredDetail(R.string.cui_recovered_detail),

    /**
     * The enum carries only the id. Any placeholder values these strings take are supplied by
     * whoever formats them, not stored here.
     */
    TodayAt(R.string.cui_today_at),
    YesterdayAt(R.string.cui_yesterday_at),
    DateAt(R.string.cui_date_at),
    ReadingNote(R.string.cui_reading_note),
    ReadingText(R.string.cui_reading_text),
    DeliveredTo(R.string.cui_delivered_to),
    StateUntranscribed(R.string.cui_state_untranscribed),
    StateCancelled(R.string.cui_state_cancelled),
    StateTranscribed(R.string.cui_state_transcribed),
    StateRecovered(R.string.cui_state_recovered),
    StateFailed(R.string.cui_state_failed),
    StateWorking(R.string.cui_state_working),
    UnderWay(R.string.cui_transcription_under_way),
    MeetingNoSpeakers(R.string.cui_meeting_no_speakers),
    SeparateWhole(R.string.cui_separate_whole),
    Minutes(R.string.cui_minutes),
    Seconds(R.string.cui_seconds),

    /**
     * FinishNoCreditsBody and FinishNoCreditsBodyPlay are two separate ids, so the choice between
     * them is made outside this enum.
     */
    FinishClosing(R.string.cui_finish_closing),
    FinishClosingBody(R.string.cui_finish_closing_body),
    FinishTranscribing(R.string.cui_finish_transcribing),
    Retrying(R.string.cui_retrying),
    FinishInserting(R.string.cui_finish_inserting),
    FinishBackground(R.string.cui_finish_background),
    FinishFailed(R.string.cui_finish_failed),
    FinishNoCredits(R.string.cui_finish_no_credits),
    FinishNoCreditsBody(R.string.cui_finish_no_credits_body),
    FinishNoCreditsBodyPlay(R.string.cui_finish_no_credits_body_play),

    SeePlans(R.string.cui_see_plans),
    FinishSilent(R.string.cui_finish_silent),
    FinishReady(R.string.cui_finish_ready),

    /**
     * The last entry ends with a trailing comma, which Kotlin accepts before the closing brace, so
     * a new entry can be appended without editing this line.
     */
    OpenNote(R.string.cui_open_note),
    TargetFromHere(R.string.cui_target_from_here),
    MeetingInterrupted(R.string.cui_meeting_interrupted),
    MeetingCrashBody(R.string.cui_meeting_crash_body),
    InterruptedBody(R.string.cui_interrupted_body),
    Recover(R.string.cui_recover),
    GsmMoreRecording(R.string.cui_gsm_more_recording),
    Locked(R.string.cui_locked),
    BackToRecording(R.string.cui_back_to_recording),
    Output(R.string.cui_output),
    SpeakerPrefix(R.string.cui_speaker_prefix),
    Off(R.string.cui_off),
    CancelAll(R.string.cui_cancel_all),
    Title(R.string.cui_title),
    Report(R.string.cui_report),
}
