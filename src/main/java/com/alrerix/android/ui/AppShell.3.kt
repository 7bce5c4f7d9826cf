/*
 * Chooses the screen for the app shell's content pane from the selected tab, whether a note is
 * open and whether the layout is wide. A pending module failure takes priority over every tab.
 * Shared state arrives as MutableState holders and is delegated locally, so callbacks written here
 * update the caller's state directly. The two helpers at the end copy a failure's text and close
 * an open note.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.diagnostics.ModuleGuard

/*
 * Content pane for the selected tab. While a module failure is pending, the
 * module error surface is shown instead.
 */
@Composable
private fun ShellContent(
    failure: ModuleGuard.Failure?,
    model: AppViewModel,
    tabState: MutableState<Tab>,
    wide: Boolean,
    libraryState: LibraryState,
    onNewNote: (LibraryLabel) -> Unit,
    onShowToast: (String) -> Unit,
    onHideLibrary: () -> Unit,
    captureState: CaptureViewState,
    captureTypePickerState: MutableState<Boolean>,
    onOpenCaptureTypePicker: () -> Unit,
    tasksState: TasksState,
    tasksPanelState: MutableState<Boolean>,
    onOpenTasksPanel: () -> Unit,
    settingsPageState: MutableState<SettingsPage>,
    settingsParentState: MutableState<Tab>,
    resendPendingState: MutableState<Boolean>,
    resetPendingState: MutableState<Boolean>,
    context: Context,
    adminSettingsAutoOpenPageState: MutableState<SettingsPage>,
) {
    // Writes through these delegates go to the caller's holders; settingsParent and
    // adminSettingsAutoOpenPage are only read here.
    var tab by tabState
    var showCaptureTypePicker by captureTypePickerState
    var showTasksPanel by tasksPanelState
    var settingsPage by settingsPageState
    val settingsParent by settingsParentState
    var settingsResendPending by resendPendingState
    var settingsResetPending by resetPendingState
    val adminSettingsAutoOpenPage by adminSettingsAutoOpenPageState

    // The early return below means no tab content is composed while a failure is pending.
    if (failure != null) {
        val failureContext = LocalContext.current
        ModuleErrorSurface(
            module = moduleName(failure.module),
            message = failure.message,
            onDismiss = ModuleGuard::clear,
            onCopy = { copyFailureMessage(failureContext, failure) },
            onGoToNotes = if (tab != Tab.Notes) {
                {
                    // The failure is cleared first so the next composition shows the tab content
                    // again, and the note is closed so Notes opens on its list.
                    ModuleGuard.clear()
                    model.closeNote()
                    tab = Tab.Notes
                }
            } else {
                // With no callback the error surface gets no way to jump to Notes, because that
                // tab is already selected.
                null
            },
            withBottomBar = tab != Tab.Account,
        )
        return
    }

    when {
        // Branch order matters. On a narrow layout with an open note this branch is skipped and
        // the standalone editor branch below handles Notes. For example, narrow, Notes and
        // openNoteId set reaches NoteEditorScreen.
        tab == Tab.Notes &&
            (wide || model.openNoteId == null) -> {
            // Side panes exist only in the wide split view with an open note; otherwise both are
            // null.
            val editorPane: (@Composable () -> Unit)? = if (wide && model.openNoteId != null) {
                { NoteEditorScreen(model, requireNotNull(model.openNoteId), onShowToast, wide = true) }
            } else null
            val inspectorPane: (@Composable () -> Unit)? = if (wide && model.openNoteId != null) {
                {
                    // The inspector follows editorActiveNoteId when it is set and falls back to
                    // the opened note.
                    val activeId = model.editorActiveNoteId ?: requireNotNull(model.openNoteId)
                    EditorInspector(model.noteById(activeId), model)
                }
            } else null
            NotesScreen(
                model,
                libraryState,
                onNewNote,
                onShowToast,
                onHideLibrary,
                {
                    // The recording shortcut switches the capture page to Recordings before the
                    // type picker opens.
                    captureState.page = CapturePage.Recordings
                    showCaptureTypePicker = true
                },
                onOpenCaptureTypePicker,
                editorPane,
                inspectorPane,
                model.editorPanelCount <= 1,
                { route, folder ->
                    onNewNote(route)
                    // Creating from a route clears any earlier destination and text but keeps the
                    // folder that was passed in.
                    captureState.destination = null
                    captureState.folder = folder
                    captureState.text = ""
                },
            )
        }

        tab == Tab.Tasks -> TasksScreen(
            model,
            tasksState,
            onShowToast,
            { showTasksPanel = true },
            onHideLibrary,
            onOpenTasksPanel,
        )
        // Boards with an open note falls through to the editor branch, which gets the Boards
        // ordinal as its back target.
        tab == Tab.Boards && model.openNoteId == null ->
            FlowsScreen(
                model,
                onShowToast,
                { showTasksPanel = true },
                onHideLibrary,
                onOpenTasksPanel,
            )
        model.openNoteId != null && tab in listOf(Tab.Notes, Tab.Boards) ->
            NoteEditorScreen(
                model,
                requireNotNull(model.openNoteId),
                onShowToast,
                standaloneEditorBackTo = tab.ordinal,
            )
        tab == Tab.Graph -> GraphScreen(model, onShowToast)
        // In settings, Back returns to settingsParent rather than a fixed tab.
        tab == Tab.Account ->
            TabletOr(wide, -1) {
                SettingsScreen(
                    model = model,
                    page = settingsPage,
                    adminSettingsAutoOpenPage = adminSettingsAutoOpenPage,
                    onSetPage = { page ->
                        settingsPage = page
                    },
                    onBack = {
                        tab = settingsParent
                    },
                    onResendEntityBodies = {
                        model.resendEntityBodies()
                        settingsResendPending = true
                    },
                    onResetData = { settingsResetPending = true },
                    onShowWelcome = {
                        Access.showWelcome(context)
                        tab = Tab.Notes
                    },
                )
            }
    }
}

/**
 * Only the message is copied; the module name is left out.
 */
private fun copyFailureMessage(context: Context, failure: ModuleGuard.Failure) {
    copyText(context, failure.message)
}

private fun dismissNoteEditor(
    model: AppViewModel,
    setOpen: (Boolean) -> Unit,
    setTab: (Tab) -> Unit,
) {
    // Steps run in order: clear the failure, hide the editor through setOpen, close the note in
    // the model, then select Notes.
    ModuleGuard.clear()
    setOpen(false)
    model.closeNote()
    setTab(Tab.Notes)
}
