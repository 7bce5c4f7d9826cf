/*
 * The Notes tab: the notes library built from the view model's notes, folders, search and sync
 * state, with every library action routed to the view model (a vault's folder picked with the
 * system's folder picker). On a wide layout with an open note the editor and its inspector sit
 * beside the library; otherwise the library fills the tab.
 */
package com.alrerix.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The library as the view model holds it now. */
internal fun libraryModelOf(vm: AppViewModel): LibraryModel = LibraryModel(
    notes = vm.notes.toList(),
    folders = vm.folders.toList(),
    pending = vm.notesPending,
    syncIssue = vm.notesSyncIssue,
    stuck = vm.stuckNotes.toList(),
    stuckChanges = vm.stuckChanges.toList(),
    notice = vm.notesNotice,
    excerpts = vm.libraryExcerpts.toMap(),
    searchQuery = vm.librarySearchQuery,
    searchTotal = vm.librarySearchTotal,
    searchTitlesOnly = vm.librarySearchTitlesOnly,
    accountInitial = vm.accountInitial,
    clipboardCount = vm.libraryClipboardCount,
    canUndo = vm.libraryCanUndo,
    canRedo = vm.libraryCanRedo,
    otherResults = vm.librarySearchCards,
    recent = vm.librarySearches,
    opened = vm.libraryOpened,
    download = vm.libraryDownload,
    message = vm.libraryMessage,
    flows = vm.libraryFlows,
    flowsLoading = vm.libraryFlowsLoading,
    vaultFiles = vm.vaultFiles.toMap(),
    vaultWorking = vm.vaultWorking,
    localLoaded = vm.localNotesLoaded,
    downloaded = vm.notesDownloaded,
    pulling = vm.notesPulling,
    pinOrder = vm.libraryPinOrder,
)

/** Every library interaction, each handed to the view model. */
internal fun libraryCallbacksOf(
    vm: AppViewModel,
    capture: (LibraryLabel) -> Unit,
    navigate: (Int) -> Unit,
    openAccount: () -> Unit,
    newTask: () -> Unit,
    captureInFolder: (LibraryLabel, String) -> Unit = { label, _ -> capture(label) },
    pickVault: (rebind: String?) -> Unit = {},
    cardNote: () -> String? = { null },
): LibraryCallbacks = LibraryCallbacks(
    open = { id ->
        vm.rememberLibraryOpen(id)
        vm.openNote(id)
    },
    create = { _ -> vm.newNote() },
    createFolder = { name, parent -> vm.newLibraryFolder(name, parent) },
    delete = { ids, afterDelete -> vm.deleteLibraryNotes(ids, afterDelete) },
    pin = { id, pinned -> vm.pinLibraryNote(id, pinned) },
    rename = { id, text -> vm.renameLibraryNote(id, text) },
    duplicate = { id -> vm.duplicateLibraryNote(id) },
    copyLink = { id -> vm.copyLibraryLink(id) },
    reload = { vm.loadNotes() },
    pull = { vm.pullNotes() },
    review = { vm.reviewPending() },
    restoreStuck = { id -> vm.retrySync(id) },
    keepInTrash = { id -> vm.discardStopped(id) },
    retryStuck = { operationId -> vm.settleChange(operationId, true) },
    settleChange = { operationId, discard -> vm.settleChange(operationId, !discard) },
    capture = capture,
    captureInFolder = captureInFolder,
    account = openAccount,
    module = navigate,
    folderRename = { path, name -> vm.renameLibraryFolder(path, name) },
    moveNotes = { ids, folder -> vm.moveLibraryNotes(ids, folder) },
    moveFolder = { path, folder -> vm.moveLibraryFolder(path, folder) },
    folderDuplicate = { path -> vm.duplicateLibraryFolder(path) },
    folderDelete = { path, afterDelete -> vm.deleteLibraryFolder(path, afterDelete) },
    folderPin = { path, pinned -> vm.pinLibraryFolder(path, pinned) },
    folderLink = { path -> vm.copyLibraryLink(path, "folder") },
    copy = { notes, folders, cut -> vm.copyLibraryEntities(notes, folders, cut) },
    paste = { folder -> vm.pasteLibraryEntities(folder) },
    restore = { path, folder -> vm.restoreLibraryEntity(path, folder) },
    undo = { redo -> vm.undoLibrary(redo) },
    fields = { path, keys -> vm.setLibraryFields(path, keys) },
    reorder = { names -> vm.reorderLibraryFolders(names) },
    reorderPinned = { paths, moved -> vm.reorderLibraryPinned(paths, moved) },
    loadFlows = { vm.loadLibraryFlows() },
    beside = { id -> vm.openBeside(id) },
    nextNote = { order -> vm.openNextNote(order) },
    exportNote = { id -> vm.openNoteExport(id) },
    rememberSearch = { query -> vm.rememberLibrarySearch(query) },
    newTask = newTask,
    retryDownload = { vm.retryLibraryDownload() },
    dismissDownload = { vm.dismissLibraryDownload() },
    dismissMessage = { vm.libraryMessage = null },
    undoDeleted = { vm.undoLibraryEntry(null) },
    clearSearches = { vm.clearLibrarySearches() },
    openSearchEntry = { entry ->
        vm.requestedCardId = entry.id
        navigate(Tab.Boards.ordinal)
    },
    createCard = { flow, name -> flow?.let { vm.createCardFromNote(cardNote(), it, name) } },
    connectVault = pickVault,
    refreshVault = { vaultId -> vm.refreshVault(vaultId) },
    disconnectVault = { vaultId -> vm.disconnectVault(vaultId) },
)

/**
 * The Notes tab. [capture] starts a capture route, [navigate] switches module, [openAccount]
 * opens the account sheet, [openRecordings] the recordings and [newTask] a new task. A non-null
 * [editorPane] (and [inspectorPane]) is shown beside the library; [singlePanel] keeps the
 * inspector out while the editor shows more than one panel.
 */
@Composable
fun NotesScreen(
    model: AppViewModel,
    library: LibraryState,
    capture: (LibraryLabel) -> Unit,
    navigate: (Int) -> Unit,
    openAccount: () -> Unit,
    openRecordings: () -> Unit,
    newTask: () -> Unit,
    editorPane: (@Composable () -> Unit)? = null,
    inspectorPane: (@Composable () -> Unit)? = null,
    singlePanel: Boolean = true,
    captureInFolder: (LibraryLabel, String) -> Unit = { label, _ -> capture(label) },
) {
    // Entering the tab reloads the notes once per account generation.
    LaunchedEffect(Unit) { model.enterNotes() }
    // A search typed in the library reaches the view model, which fills the excerpts.
    LaunchedEffect(library.search, library.query, library.titlesOnly) {
        if (library.search) model.searchLibrary(library.query, library.titlesOnly, library.limit)
        model.searchLibraryCards(if (library.search) library.query else "")
    }
    // A note or folder made from the tab goes into the folder the library shows.
    LaunchedEffect(library.folderId) { model.selectFolder(library.folderId) }
    LaunchedEffect(model.requestedFolderId) {
        model.requestedFolderId?.let {
            library.enterFolder(it)
            model.requestedFolderId = null
        }
    }
    // A vault's folder is picked with the system's folder picker; a rebind keeps the vault's id.
    val rebind = remember { mutableStateOf<String?>(null) }
    val vaultPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) model.connectVault(tree, rebind.value) { library.vaultConnect = false }
    }
    val pickVault: (String?) -> Unit = { id ->
        rebind.value = id
        vaultPicker.launch(null)
    }
    model.vaultPending?.let { prompt ->
        VaultPendingDialog(
            prompt,
            onKeep = { model.disconnectVault(prompt.vaultId, keepAsNotes = true) },
            onReconnect = { pickVault(prompt.vaultId) },
            onCancel = { model.vaultPending = null },
        )
    }
    val callbacks = libraryCallbacksOf(model, capture, navigate, openAccount, newTask, captureInFolder, pickVault) { library.cardNote }
    val libraryModel = libraryModelOf(model)
    if (editorPane == null) {
        Column(Modifier.fillMaxSize()) {
            ModuleBar(0)
            LibrarySurface(libraryModel, library, callbacks, openRecordings)
        }
        return
    }
    Row(Modifier.fillMaxSize()) {
        Box(Modifier.width(340.dp).fillMaxHeight()) {
            LibrarySurface(libraryModel, library, callbacks, openRecordings)
        }
        Box(Modifier.weight(1f).fillMaxHeight()) { editorPane() }
        if (inspectorPane != null && singlePanel) {
            Box(Modifier.width(300.dp).fillMaxHeight()) { inspectorPane() }
        }
    }
}
