/*
 * Maps each library text key to its generated string resource id. The enum holds only the id, and
 * the text is looked up in the resources for the current locale when that id is resolved.
 * Declaration order fixes each entry's ordinal, its place in entries and its compareTo result.
 */
package com.alrerix.android.ui

import com.alrerix.android.R

/**
 * Library string keys mapped to their string resources.
 */
enum class L(val res: Int) {
    /**
     * Resource names follow library_ plus the entry name in lower case, so HistoryEmpty maps to
     * library_historyempty; if that resource is missing, the R.string reference fails at compile
     * time.
     */
    Restore(R.string.library_restore),
    HistoryEmpty(R.string.library_historyempty),
    HistoryChanged(R.string.library_historychanged),
    ClipboardEmpty(R.string.library_clipboardempty),
    UnknownWeight(R.string.library_unknownweight),
    Audio(R.string.library_audio),
    MoveUp(R.string.library_moveup),
    MoveDown(R.string.library_movedown),
    Notes(R.string.library_notes),
    Tasks(R.string.library_tasks),
    Flows(R.string.library_flows),
    Graph(R.string.library_graph),
    Home(R.string.library_home),
    FilterFolders(R.string.library_filterfolders),
    FolderKind(R.string.library_folderkind),
    /**
     * The res values are build-generated integers that can change between builds, so the entry
     * name rather than res is the stable key if a choice is ever stored.
     */
    New(R.string.library_new),
    Search(R.string.library_search),
    VoiceSearch(R.string.library_voicesearch),
    Account(R.string.library_account),
    More(R.string.library_more),
    All(R.string.library_all),
    Native(R.string.library_native),
    Vault(R.string.library_vault),
    Edited(R.string.library_edited),
    Opened(R.string.library_opened),
    Created(R.string.library_created),
    Alphabetic(R.string.library_alphabetic),
    Filters(R.string.library_filters),
    Clear(R.string.library_clear),
    ClearAll(R.string.library_clearall),
    Grid(R.string.library_grid),
    /**
     * List, Long and Short are entry names; callers write L.List and so on, which keeps them apart
     * from the Kotlin List and Long types.
     */
    List(R.string.library_list),
    Pinned(R.string.library_pinned),
    Edit(R.string.library_edit),
    Folders(R.string.library_folders),
    Loose(R.string.library_loose),
    Capture(R.string.library_capture),
    Close(R.string.library_close),
    Back(R.string.library_back),
    SortFilter(R.string.library_sortfilter),
    Sort(R.string.library_sort),
    Type(R.string.library_type),
    Tags(R.string.library_tags),
    Date(R.string.library_date),
    Origin(R.string.library_origin),
    Length(R.string.library_length),
    Weight(R.string.library_weight),
    CreatedHow(R.string.library_createdhow),
    AttachmentSize(R.string.library_attachmentsize),
    /**
     * The Hint entries break the plain naming rule with an extra underscore: HintCreatedHow maps
     * to library_hint_createdhow, not library_hintcreatedhow.
     */
    HintCreatedHow(R.string.library_hint_createdhow),
    HintTags(R.string.library_hint_tags),
    HintDate(R.string.library_hint_date),
    HintLength(R.string.library_hint_length),
    HintSize(R.string.library_hint_size),
    Written(R.string.library_written),
    Dictation(R.string.library_dictation),
    Meeting(R.string.library_meeting),
    Transcription(R.string.library_transcription),
    Reading(R.string.library_reading),
    /**
     * Inserting or removing an entry shifts the ordinal of every later entry, so code relying on
     * ordinals or on entries order then sees different values.
     */
    Today(R.string.library_today),
    SevenDays(R.string.library_sevendays),
    ThirtyDays(R.string.library_thirtydays),
    Dates(R.string.library_dates),
    Here(R.string.library_here),
    Imported(R.string.library_imported),
    Short(R.string.library_short),
    Medium(R.string.library_medium),
    Long(R.string.library_long),
    NoMedia(R.string.library_nomedia),
    LightMedia(R.string.library_lightmedia),
    HeavyMedia(R.string.library_heavymedia),
    Open(R.string.library_open),
    Beside(R.string.library_beside),
    Pin(R.string.library_pin),
    Unpin(R.string.library_unpin),
    /**
     * A when expression over L must list every entry or have an else branch, so adding an entry
     * here makes such a when fail to compile until it is handled.
     */
    Link(R.string.library_link),
    Export(R.string.library_export),
    Rename(R.string.library_rename),
    Move(R.string.library_move),
    Duplicate(R.string.library_duplicate),
    Cut(R.string.library_cut),
    Copy(R.string.library_copy),
    Paste(R.string.library_paste),
    CreateTask(R.string.library_createtask),
    CreateCard(R.string.library_createcard),
    /**
     * Lower-casing covers whole acronyms too: AI maps to library_ai and AIShort further down maps
     * to library_aishort.
     */
    AI(R.string.library_ai),
    Select(R.string.library_select),
    Delete(R.string.library_delete),
    NoteInside(R.string.library_noteinside),
    Subfolder(R.string.library_subfolder),
    Fields(R.string.library_fields),
    Reorder(R.string.library_reorder),
    Reconnect(R.string.library_reconnect),
    ChangeLocation(R.string.library_changelocation),
    OtherVault(R.string.library_othervault),
    RemoveLibrary(R.string.library_removelibrary),
    VaultPreserved(R.string.library_vaultpreserved),
    VaultNoAccess(R.string.library_vaultnoaccess),
    CreateHome(R.string.library_createhome),
    NewNote(R.string.library_newnote),
    NewFolder(R.string.library_newfolder),
    /**
     * Renaming an entry changes its name() and breaks any valueOf lookup that uses the old text,
     * even though res stays the same.
     */
    ImportFolder(R.string.library_importfolder),
    OpenFile(R.string.library_openfile),
    CompareSources(R.string.library_comparesources),
    ConnectVault(R.string.library_connectvault),
    ShareHint(R.string.library_sharehint),
    QuickActions(R.string.library_quickactions),
    Dictate(R.string.library_dictate),
    RecordMeeting(R.string.library_recordmeeting),
    NewTask(R.string.library_newtask),
    NewCard(R.string.library_newcard),
    AskAI(R.string.library_askai),
    RecentSearches(R.string.library_recentsearches),
    RecentlyOpened(R.string.library_recentlyopened),
    Titles(R.string.library_titles),
    FullText(R.string.library_fulltext),
    Everything(R.string.library_everything),
    Trash(R.string.library_trash),
    /**
     * Each entry is a single instance created when L is first loaded; res is a val set at
     * construction and cannot be reassigned.
     */
    Undo(R.string.library_undo),
    ViewTrash(R.string.library_viewtrash),
    /**
     * The enum has no fallback entry, so valueOf with a name not declared here throws
     * IllegalArgumentException rather than returning a default.
     */
    Empty(R.string.library_empty),
    NoResults(R.string.library_noresults),
    Retry(R.string.library_retry),
    LoadMore(R.string.library_loadmore),
    CopyLink(R.string.library_copylink),
    Copied(R.string.library_copied),
    Saved(R.string.library_saved),
    Cancel(R.string.library_cancel),
    Save(R.string.library_save),
    FolderName(R.string.library_foldername),
    NoteName(R.string.library_notename),
    Inspector(R.string.library_inspector),
    /**
     * Assistant and Translate here are independent of JobKind.ASSISTANT and JobKind.TRANSLATE; the
     * enums share no code, so changing one leaves the other as is.
     */
    Assistant(R.string.library_assistant),
    Translate(R.string.library_translate),
    TranslateScreen(R.string.library_translatescreen),
    ReadAloud(R.string.library_readaloud),
    TranscribeLink(R.string.library_transcribelink),
    FilePhoto(R.string.library_filephoto),
    MultipleFiles(R.string.library_multiplefiles),
    Recordings(R.string.library_recordings),
    Activity(R.string.library_activity),
    Settings(R.string.library_settings),
    Theme(R.string.library_theme),
    LibraryExport(R.string.library_libraryexport),
    VisibleExport(R.string.library_visibleexport),
    VaultManage(R.string.library_vaultmanage),
    VirtualMeeting(R.string.library_virtualmeeting),
    CollapseRail(R.string.library_collapserail),
    NextNote(R.string.library_nextnote),
    Aggregators(R.string.library_aggregators),
    Redo(R.string.library_redo),
    KeyboardMove(R.string.library_keyboardmove),
    /**
     * The Unavailable entries share one pattern, library_unavailable plus the lower-cased suffix,
     * so UnavailablePinOrder maps to library_unavailablepinorder.
     */
    UnavailableVault(R.string.library_unavailablevault),
    UnavailableFolder(R.string.library_unavailablefolder),
    UnavailablePinOrder(R.string.library_unavailablepinorder),
    UnavailableModule(R.string.library_unavailablemodule),
    UnavailableMetadata(R.string.library_unavailablemetadata),
    UnavailableBody(R.string.library_unavailablebody),
    UnavailableFiles(R.string.library_unavailablefiles),
    UnavailableCall(R.string.library_unavailablecall),
    UnavailablePhone(R.string.library_unavailablephone),
    UnavailableEditor(R.string.library_unavailableeditor),
    ExportFailure(R.string.library_exportfailure),
    ReadFailure(R.string.library_readfailure),
    Counts(R.string.library_counts),
    FolderCounts(R.string.library_foldercounts),
    Selected(R.string.library_selected),
    ViewNotes(R.string.library_viewnotes),
    ViewFolders(R.string.library_viewfolders),
    ViewLess(R.string.library_viewless),
    Deleted(R.string.library_deleted),
    FolderDeleted(R.string.library_folderdeleted),
    QuickNewNote(R.string.library_quicknewnote),
    AIShort(R.string.library_aishort),
    TabCount(R.string.library_tabcount),
    ExportOffline(R.string.library_exportoffline),
    ExportHintApp(R.string.library_exporthintapp),
    LoadingFlows(R.string.library_loadingflows),
    DownloadQueued(R.string.library_downloadqueued),
    Untitled(R.string.library_untitled),
    Cards(R.string.library_cards),
    Meetings(R.string.library_meetings),
    Results(R.string.library_results),
    Recent(R.string.library_recent),
    SearchKind(R.string.library_searchkind),
    Card(R.string.library_card),
    Task(R.string.library_task),
    Note(R.string.library_note),
    MeetingTile(R.string.library_meetingtile),
    /**
     * TodayAt breaks the plain rule with an underscore and maps to library_today_at;
     * ClipboardReady below does the same with library_clipboard_ready.
     */
    TodayAt(R.string.library_today_at),
    Yesterday(R.string.library_yesterday),
    Downloading(R.string.library_downloading),
    DownloadFailed(R.string.library_downloadfailed),
    DownloadOffline(R.string.library_downloadoffline),
    Renamed(R.string.library_renamed),
    Pasted(R.string.library_pasted),
    ClipboardReady(R.string.library_clipboard_ready),
    FolderMoved(R.string.library_foldermoved),
    RestoredHome(R.string.library_restoredhome),
    TaskCreated(R.string.library_taskcreated),
    CardCreated(R.string.library_cardcreated),
    View(R.string.library_view),
    NotePending(R.string.library_notepending),
    NoFlows(R.string.library_noflows),
    ChooseFlow(R.string.library_chooseflow),
    Offline(R.string.library_offline),
    OfflineOff(R.string.library_offlineoff),
    /**
     * The Export entries from here through ExportHint follow the plain rule, so ExportDocx maps to
     * library_exportdocx.
     */
    ExportNote(R.string.library_exportnote),
    ExportTxt(R.string.library_exporttxt),
    ExportMd(R.string.library_exportmd),
    ExportDocx(R.string.library_exportdocx),
    ExportPdf(R.string.library_exportpdf),
    ExportReady(R.string.library_exportready),
    ExportOpen(R.string.library_exportopen),
    ExportShare(R.string.library_exportshare),
    ExportSave(R.string.library_exportsave),
    ExportShareHint(R.string.library_exportsharehint),
    ExportCsv(R.string.library_exportcsv),
    ExportHint(R.string.library_exporthint),
    Exporting(R.string.library_exporting),
    SharedNote(R.string.library_sharednote),
    /**
     * SignIn is the last entry, so it has the highest ordinal and L.entries lists it after every
     * other key.
     */
    SignIn(R.string.library_signin),
    /**
     * The semicolon closes the entry list; with nothing after it the body is otherwise empty, and
     * any property or function added to L must go below it.
     */
    ;
}
