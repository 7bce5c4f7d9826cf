/*
 * Maps each assistant label to the id of an Android string resource, so code refers to a typed
 * constant and looks the text up through the current Resources, which keeps locale and
 * configuration changes in effect. The ids are R fields checked at compile time, so deleting or
 * renaming a resource breaks the build; the enum stores no text and does no lookup itself.
 */
package com.alrerix.android.ui

import androidx.annotation.StringRes
import com.alrerix.android.R

/**
 * User-facing strings of the assistant layer, kept in one typed place as string resources.
 */
enum class AssistantLabel(@StringRes val res: Int) {
    /**
     * Ordinal and entries follow declaration order, so inserting or moving a constant shifts the
     * ordinal of every later one, while each res stays fixed because it is named explicitly.
     */
    Assistant(R.string.assistant_assistant),
    History(R.string.assistant_history),
    Activity(R.string.assistant_activity),
    Changes(R.string.assistant_changes),
    Approvals(R.string.assistant_approvals),
    Engine(R.string.assistant_engine),
    Attachments(R.string.assistant_attachments),
    Selection(R.string.assistant_selection),
    Autocomplete(R.string.assistant_autocomplete),
    Message(R.string.assistant_message),
    Menu(R.string.assistant_menu),
    Full(R.string.assistant_full),
    Sheet(R.string.assistant_sheet),
    Close(R.string.assistant_close),
    Back(R.string.assistant_back),
    Note(R.string.assistant_note),
    Space(R.string.assistant_space),
    Read(R.string.assistant_read),
    Approval(R.string.assistant_approval),
    FullAccess(R.string.assistant_fullaccess),
    Default(R.string.assistant_default),
    ModelInfo(R.string.assistant_modelinfo),
    /**
     * ModelInfo and ModelInfoLabel point at two separate resources, so changing the text of one
     * leaves the other as it is.
     */
    ModelInfoLabel(R.string.assistant_modelinfolabel),
    HighHidden(R.string.assistant_highhidden),
    BasicHidden(R.string.assistant_basichidden),
    Permission(R.string.assistant_permission),
    Plan(R.string.assistant_plan),
    /**
     * Unlike its neighbours, SeePlans takes its id from the cui_ prefix, so that string is shared
     * with anything else that reads R.string.cui_see_plans, and an edit there changes both.
     */
    SeePlans(R.string.cui_see_plans),
    CreditsUnknown(R.string.assistant_creditsunknown),
    G15(R.string.assistant_g15),
    Context(R.string.assistant_context),
    Unknown(R.string.assistant_unknown),
    Estimated(R.string.assistant_estimated),
    Summarized(R.string.assistant_summarized),
    Compact(R.string.assistant_compact),
    Origin(R.string.assistant_origin),
    Bring(R.string.assistant_bring),
    New(R.string.assistant_new),
    Rename(R.string.assistant_rename),
    Branch(R.string.assistant_branch),
    Pin(R.string.assistant_pin),
    Unpin(R.string.assistant_unpin),
    Pinned(R.string.assistant_pinned),
    SaveNote(R.string.assistant_savenote),
    /**
     * The resource name has an underscore, saving_note, where neighbours such as savenote do not,
     * so a search by the usual pattern misses it.
     */
    SavingNote(R.string.assistant_saving_note),
    Export(R.string.assistant_export),
    CopyAll(R.string.assistant_copyall),
    ReadAll(R.string.assistant_readall),
    NewTitle(R.string.assistant_newtitle),
    Trash(R.string.assistant_trash),
    Restore(R.string.assistant_restore),
    Purge(R.string.assistant_purge),
    All(R.string.assistant_all),
    NoteFilter(R.string.assistant_notefilter),
    WorkspaceFilter(R.string.assistant_workspacefilter),
    Search(R.string.assistant_search),
    LoadMore(R.string.assistant_loadmore),
    Merge(R.string.assistant_merge),
    MergePreview(R.string.assistant_mergepreview),
    Confirm(R.string.assistant_confirm),
    Cancel(R.string.assistant_cancel),
    Undo(R.string.assistant_undo),
    Send(R.string.assistant_send),
    Stop(R.string.assistant_stop),
    Composer(R.string.assistant_composer),
    Steer(R.string.assistant_steer),
    Queued(R.string.assistant_queued),
    Working(R.string.assistant_working),
    SavedLocal(R.string.assistant_savedlocal),
    SyncPending(R.string.assistant_syncpending),
    Synced(R.string.assistant_synced),
    Mention(R.string.assistant_mention),
    Dictate(R.string.assistant_dictate),
    Cite(R.string.assistant_cite),
    QuoteNext(R.string.assistant_quotenext),
    QuoteSelection(R.string.assistant_quoteselection),
    Copy(R.string.assistant_copy),
    Speak(R.string.assistant_speak),
    Regenerate(R.string.assistant_regenerate),
    DeleteMessage(R.string.assistant_deletemessage),
    /**
     * Report reads ai_report, outside the assistant_ prefix, so its text is shared with any other
     * user of that resource.
     */
    Report(R.string.ai_report),
    Locate(R.string.assistant_locate),
    OpenCreated(R.string.assistant_opencreated),
    Followups(R.string.assistant_followups),
    /**
     * AppAction maps to a resource ending in _group rather than to a name built from the constant.
     */
    AppAction(R.string.assistant_appaction_group),
    Minute(R.string.assistant_minute),
    Extract(R.string.assistant_extract),
    Title(R.string.assistant_title),
    Move(R.string.assistant_move),
    Transcribe(R.string.assistant_transcribe),
    Improve(R.string.assistant_improve),
    Rewrite(R.string.assistant_rewrite),
    Summarize(R.string.assistant_summarize),
    Expand(R.string.assistant_expand),
    Correct(R.string.assistant_correct),
    Translate(R.string.assistant_translate),
    Explain(R.string.assistant_explain),
    ToChat(R.string.assistant_tochat),
    Prompts(R.string.assistant_prompts),
    Manage(R.string.assistant_manage),
    Create(R.string.assistant_create),
    Accept(R.string.assistant_accept),
    Reject(R.string.assistant_reject),
    Edit(R.string.assistant_edit),
    AcceptAll(R.string.assistant_acceptall),
    RejectAll(R.string.assistant_rejectall),
    DiscardAll(R.string.assistant_discardall),
    Discard(R.string.assistant_discard),
    AskOther(R.string.assistant_askother),
    Yes(R.string.assistant_yes),
    No(R.string.assistant_no),
    Previous(R.string.assistant_previous),
    Next(R.string.assistant_next),
    Summary(R.string.assistant_summary),
    Detailed(R.string.assistant_detailed),
    Reasoning(R.string.assistant_reasoning),
    ReasoningMissing(R.string.assistant_reasoningmissing),
    /**
     * Error, SyncError and their Hint partners are separate resources, so a title and its hint can
     * be localized independently.
     */
    Error(R.string.assistant_error),
    ErrorHint(R.string.assistant_errorhint),
    SyncError(R.string.assistant_syncerror),
    SyncErrorHint(R.string.assistant_syncerrorhint),
    Continue(R.string.assistant_continue),
    Draft(R.string.assistant_draft),
    Details(R.string.assistant_details),
    Retry(R.string.assistant_retry),
    Link(R.string.assistant_link),
    File(R.string.assistant_file),
    Image(R.string.assistant_image),
    Remove(R.string.assistant_remove),
    /**
     * Each of the four Dependency constants has its own resource, and none falls back to another.
     */
    DataDependency(R.string.assistant_datadependency),
    MediaDependency(R.string.assistant_mediadependency),
    ExternalDependency(R.string.assistant_externaldependency),
    CaptureDependency(R.string.assistant_capturedependency),
    /**
     * None is a constant of this enum as well as of UpdateNotice, so code importing both has to
     * qualify it, for example AssistantLabel.None.
     */
    None(R.string.assistant_none),
    WriteError(R.string.assistant_writeerror),
    ReadOnly(R.string.assistant_readonly),
    DoneElsewhere(R.string.assistant_doneelsewhere),
    Open(R.string.assistant_open),
    /**
     * Open and OpenLink both map to assistant_open, so they always render the same text. Giving
     * OpenLink its own wording needs a new resource, because editing assistant_open also changes
     * Open.
     */
    OpenLink(R.string.assistant_open),
    Pending(R.string.assistant_pending),
    RenameHint(R.string.assistant_renamehint),
    PromptHint(R.string.assistant_prompthint),
    MissingBody(R.string.assistant_missingbody),
    Receipt(R.string.assistant_receipt),
    ApproveWrites(R.string.assistant_approvewrites),
    PurgeConfirm(R.string.assistant_purgeconfirm),
    /**
     * Each Reason constant has its own assistant_reason resource; a new one follows the same
     * one-to-one pattern.
     */
    ReasonPurge(R.string.assistant_reasonpurge),
    ReasonReorder(R.string.assistant_reasonreorder),
    ReasonFlowSetup(R.string.assistant_reasonflowsetup),
    ReasonBulk(R.string.assistant_reasonbulk),
    ReasonCardExtras(R.string.assistant_reasoncardextras),
    ReasonCapture(R.string.assistant_reasoncapture),
    ReasonVersionRead(R.string.assistant_reasonversionread),
    ReasonGraph(R.string.assistant_reasongraph),
    ReasonTagAdmin(R.string.assistant_reasontagadmin),
    ReasonTaskExtras(R.string.assistant_reasontaskextras),
    ReasonUsageEvents(R.string.assistant_reasonusageevents),
    ReasonNoteTools(R.string.assistant_reasonnotetools),
    ReasonEntityChat(R.string.assistant_reasonentitychat),
    /**
     * AwaitingGroup and Awaiting take ids under assistant_history_, the only entries with that
     * prefix.
     */
    AwaitingGroup(R.string.assistant_history_awaitinggroup),
    Awaiting(R.string.assistant_history_awaiting),
}

/** Short name the assistant screens use for [AssistantLabel]. */
typealias A = AssistantLabel
