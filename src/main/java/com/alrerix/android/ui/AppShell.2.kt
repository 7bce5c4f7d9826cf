/*
 * Turns a chosen library action into capture sheet state and lays out the shell body. handleRoute
 * either resumes the running capture session or resets the shared CaptureViewState and sets the
 * menu, sheet and tab flags that the composables observe. AppShellBody passes every piece of shell
 * state unchanged into appShellBoxContent, inside a weighted box.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.system.UpdateGate

// Opens the capture sheet for a library route. A running session is resumed instead; dictation
// starts straight into the open note, or into a newly created one.
private fun handleRoute(model: AppViewModel, state: CaptureViewState, menuOpen: MutableState<Boolean>, captureSheetOpen: MutableState<Boolean>, tabSelection: MutableState<Tab>, route: LibraryLabel) {
    menuOpen.value = false
    // The menu is closed before this check, so it closes even when the update gate blocks capture
    // and the state is left untouched.
    if (UpdateGate.holdsCapture()) return
    val activeSessionId = model.captureService.sessionId
    // Only Dictate resumes a running session. Every other route falls through and resets the
    // state, even while a session is active.
    if (route == LibraryLabel.Dictate && activeSessionId != null) {
        state.selectedId = activeSessionId
        // If the session is missing from model.captures, or its kind is not MEETING, the Dictation
        // page is chosen.
        state.page = if (model.captures.firstOrNull { it.session.id == activeSessionId }?.session?.kind == CaptureKind.MEETING) CapturePage.Meeting else CapturePage.Dictation
        captureSheetOpen.value = true
        return
    }
    // These resets keep the previous capture's results, selection, anchor, hash, slot and target
    // from leaking into the new one.
    state.showResults = false
    state.selectedId = null
    state.destination = model.openNoteId
    state.folder = null
    state.anchor = -1
    state.baseHash = null
    state.slot = null
    state.target = null
    // Seed text comes only from a note whose bodyAvailable is true. A note without a body, or no
    // editor note, gives "".
    val baseText = model.editorNote?.content?.takeIf { model.editorNote?.bodyAvailable == true }?.let { readableText(it) } ?: ""
    state.text = baseText
    // Routes not listed here fall back to the File page.
    state.page = when (route) {
        LibraryLabel.Dictate -> CapturePage.Dictation
        LibraryLabel.RecordMeeting -> CapturePage.MeetingKind
        LibraryLabel.Translate -> CapturePage.Translate
        LibraryLabel.TranslateScreen -> CapturePage.Screen
        LibraryLabel.ReadAloud -> CapturePage.Read
        LibraryLabel.TranscribeLink -> CapturePage.Link
        LibraryLabel.MultipleFiles -> CapturePage.Batch
        else -> CapturePage.File
    }
    captureSheetOpen.value = true
    if (route == LibraryLabel.Dictate) {
        // Dictate opens the sheet and closes it again at once, so dictation starts without the
        // sheet showing.
        captureSheetOpen.value = false
        // With no open note, the start is requested only inside newNote's callback, after the new
        // id exists. Anchor 0 and the hash of "" describe the new note's empty body. The shell
        // then switches to the Notes tab.
        if (model.openNoteId == null) model.newNote { id ->
            state.destination = id
            state.anchor = 0
            state.baseHash = BodyCodec.hash("")
            state.startRequested = true
            tabSelection.value = Tab.Notes
        } else state.startRequested = true
    }
}

// Shell body: the bubble notice watcher above a full-size column whose weighted box holds the content.
@Composable
private fun AppShellBody(
    model: AppViewModel,
    tabState: MutableState<Tab>,
    drawerState: ShellDrawerState,
    menuOpen: MutableState<Boolean>,
    tabSelection: MutableState<Tab>,
    captureOpen: MutableState<Boolean>,
    transitionState: PlaceTransitionState,
    onNavigate: (LibraryLabel) -> Unit,
    libraryState: LibraryState,
    tasksState: TasksState,
    navigation: CompactNavigation,
    onBack: () -> Unit,
    settingsOpen: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    noteQuery: MutableState<String>,
    onSearch: (String) -> Unit,
    sheetOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    onInfo: () -> Unit,
    dialogOpen: MutableState<Boolean>,
    settingsPage: SettingsPage,
    settingsNotice: MutableState<String>,
    onSettings: (SettingsPage) -> Unit,
    captureState: CaptureViewState,
    recordOpen: MutableState<Boolean>,
    context: Context,
    shareOpen: MutableState<Boolean>,
    shareTarget: MutableState<String>,
    paletteOpen: MutableState<Boolean>,
    palette: NotesPalette,
    holder: SaveableStateHolder,
    libraryState2: LibraryState,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    busyMessage: MutableState<String>,
    activityState: ActivityState,
) {
    BubbleNoticeWatcher()
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the box the column's remaining height, and BoxWithConstraints exposes
        // those bounds to the content.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // The arguments are positional, so their order must match appShellBoxContent's
            // parameters.
            appShellBoxContent(
                model, tabState, drawerState, menuOpen, tabSelection, captureOpen, transitionState, onNavigate,
                libraryState, tasksState, navigation, onBack, settingsOpen, searchOpen, noteQuery, onSearch,
                sheetOpen, infoOpen, onInfo, dialogOpen, settingsPage, settingsNotice, onSettings, captureState,
                recordOpen, context, shareOpen, shareTarget, paletteOpen, palette, holder, libraryState2,
                onDismiss, busy, busyMessage, activityState,
            )
        }
    }
}
