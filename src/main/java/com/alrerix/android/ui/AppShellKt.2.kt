/*
 * Builds the app shell's animated place content: PlacePager hands its key, direction, phase and
 * palette colours to PlaceTransition, which is given the current tab's ordinal only when the key
 * starts with "tab:". Inside, one Box stacks the tab page, the activity overlay, the notes sheet
 * and the tech log in that order, so later layers draw over earlier ones. The layers share the
 * tab, activityOpen, sheetState and techLog flags, and each layer can change the others by writing
 * to them.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.diagnostics.ModuleGuard

// Place-transition content of the app shell: the current tab, the activity overlay
// (or the settings module error in its place), the notes sheet and the tech log.
@Composable
private fun PlacePager(
    key: String,
    palette: NotesPalette,
    direction: Int,
    phase: PlaceTransitionState,
    tab: MutableState<Tab>,
    tabHolder: SaveableStateHolder,
    activityOpen: MutableState<Boolean>,
    model: AppViewModel,
    tablet: Boolean,
    sheetState: MutableState<Boolean>,
    noteLibrary: LibraryState,
    onNotesSearch: (String) -> Unit,
    onNotePicked: (Int) -> Unit,
    onNoteOpened: () -> Unit,
    onNoteClosed: () -> Unit,
    onNotesExit: () -> Unit,
    techLog: MutableState<Boolean>,
    moduleFailure: ModuleGuard.Failure?,
    tabLibrary: LibraryState,
    capture: CaptureViewState,
    tabStateA: MutableState<Boolean>,
    tasks: TasksState,
    tabStateB: MutableState<Boolean>,
    tabStateC: MutableState<Boolean>,
    tabStateD: MutableState<Boolean>,
    tabStateE: MutableState<Boolean>,
    context: Context,
    tabStateF: MutableState<Boolean>,
    activity: ActivityState,
    activityStateA: MutableState<Boolean>,
    activityStateB: MutableState<Boolean>,
    activityStateC: MutableState<Boolean>,
) = PlaceTransition(
    key,
    direction,
    Modifier.fillMaxSize(),
    phase,
    palette.canvas,
    palette.raised,
    if (key.startsWith("tab:")) tab.value.ordinal else null,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Saved state is keyed by the tab name, so each tab keeps its own remembered state and
        // gets it back when it is selected again.
        tabHolder.SaveableStateProvider(tab.value.name) {
            TabPage(
                moduleFailure,
                model,
                tab,
                tablet,
                tabLibrary,
                onNotesSearch,
                onNotePicked,
                onNoteOpened,
                capture,
                tabStateA,
                onNotesExit,
                tasks,
                tabStateB,
                onNoteClosed,
                tabStateC,
                tabStateD,
                tabStateE,
                techLog,
                context,
                tabStateF,
            )
        }
        // The overlay reads the global ModuleGuard failure here, not the moduleFailure parameter
        // that is passed to TabPage.
        if (activityOpen.value) {
            // A failed settings module replaces the activity pane with its error surface.
            val settingsFailure = ModuleGuard.failure?.takeIf { it.module == 5 }
            // Only a failure whose module is 5 takes the activity's place; a failure in module 3,
            // for example, still shows ActivityPane.
            if (settingsFailure != null) {
                // The context is read during composition because the click lambdas below run
                // outside it and cannot read LocalContext themselves.
                val localContext = LocalContext.current
                ModuleErrorSurface(
                    moduleName(5),
                    settingsFailure.message,
                    { ModuleGuard.clear() },
                    { copyModuleReport(localContext, settingsFailure) },
                    { retrySettingsModule(model, activityOpen, tab) },
                    false,
                )
            } else {
                TabletOr(tablet, -1) {
                    ActivityPane(
                        model,
                        activity,
                        capture,
                        activityOpen,
                        tab,
                        activityStateA,
                        activityStateB,
                        techLog,
                        activityStateC,
                    )
                }
            }
        }
        // The sheet and its back handler compose only while sheetState is true, so Back closes the
        // sheet only while it is shown.
        if (sheetState.value) {
            PlaceBackHandler(phase) { sheetState.value = false }
            NotesScreen(
                model,
                noteLibrary,
                onNotesSearch,
                { index -> pickNoteFromSheet(onNotePicked, sheetState, index) },
                onNoteOpened,
                onNoteClosed,
                { exitNotesSheet(onNotesExit, sheetState) },
            )
            // The effect restarts each time openNoteId changes. A non-null id closes the sheet and
            // the activity overlay and switches to the Notes tab, so the opened note appears
            // there; a null id changes nothing.
            LaunchedEffect(model.openNoteId) {
                if (model.openNoteId != null) {
                    sheetState.value = false
                    activityOpen.value = false
                    tab.value = Tab.Notes
                }
            }
            // When the library switches into search mode, the sheet closes and leaves the search
            // to the tab.
            LaunchedEffect(noteLibrary.search) {
                if (noteLibrary.search) sheetState.value = false
            }
        }
        // The tech log is composed last, so it draws over every other layer, and its close
        // callback clears its flag.
        if (techLog.value) TechLogHost { techLog.value = false }
    }
}
