/*
 * Lays out the app shell inside a box that knows its width. It reports the active module to
 * ModuleGuard, picks the key and index for the current place, and stacks the compact drawer, modal
 * sheets, capture menu and host, feedback, notices and welcome guide over the place content.
 * Nearly all state arrives as MutableState owned by the caller. Each surface shows while its flag
 * is true and closes by writing that flag back, and lambdas route user actions to the view model
 * or to those flags. Trial sheets check the other flags, so they only show when no competing
 * surface is open.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.ModuleGuard
import com.alrerix.android.flows.tr

// Body of the shell's constrained box: the place content, the compact drawer, the root sheets,
// the capture host and the welcome guide, wired to the shell state.
@Composable
internal fun BoxWithConstraintsScope.AppShellBoxContent(
    model: AppViewModel,
    moreOpen: MutableState<Boolean>,
    drawer: ShellDrawerState,
    noteOpen: MutableState<Boolean>,
    placeOverride: MutableState<Boolean>,
    place: MutableState<ShellPlace>,
    placeTransition: PlaceTransitionState,
    onSelectPlace: (Int) -> Unit,
    libraryState: LibraryState,
    tasksState: TasksState,
    navigation: CompactNavigation,
    onOpenAccount: () -> Unit,
    allNotesOpen: MutableState<Boolean>,
    allNotesQuery: MutableState<String?>,
    accountSheetOpen: MutableState<Boolean>,
    onOpenSettings: (SettingsPage) -> Unit,
    signOutOpen: MutableState<Boolean>,
    creditsOpen: MutableState<Boolean>,
    onUpgrade: () -> Unit,
    feedbackSource: MutableState<String?>,
    settingsPage: SettingsPage,
    captureMenuOpen: MutableState<Boolean>,
    onStartCapture: (L) -> Unit,
    captureState: CaptureViewState,
    captureOpen: MutableState<Boolean>,
    context: Context,
    noticesOpen: MutableState<Boolean>,
    noteFilter: MutableState<Boolean>,
    focusDismiss: MutableState<Int>,
    palette: NotesPalette,
    holder: SaveableStateHolder,
    notesLibraryState: LibraryState,
    onOpenDrawer: () -> Unit,
    keyboardFocused: MutableState<Boolean>,
    sheetState: MutableState<SheetsState>,
    activityState: ActivityState
) {
    // A box 840dp or wider counts as wide, so a 900dp box is wide and a 600dp box is compact; wide
    // closes the drawer and leaves out the drawer host.
    val wide = maxWidth >= 840.dp
    // Settings is reported to the module guard as module 5.
    val module = if (placeOverride.value) 5 else place.value.ordinal
    // SideEffect runs only after a composition is committed, so ModuleGuard.current follows the
    // frame actually shown and not one that was abandoned.
    SideEffect { ModuleGuard.current = module }
    // A recorded failure is passed down only when it belongs to the place now shown and no
    // settings override is active; otherwise null is passed and the content renders normally.
    val failure = ModuleGuard.failure?.takeIf { it.module == place.value.ordinal && !placeOverride.value }

    // Any change to the place, width, open note, filter, override, note flag or focusDismiss
    // counter can yield a new key and index pair for the content.
    val (placeKey, placeIndex) = shellPlace(place.value, wide, model.openNoteId, noteFilter.value,
        placeOverride.value, noteOpen.value, focusDismiss.value)
    OpenSheets.Moved(placeKey, captureOpen.value)

    // The effect restarts whenever the width class or moreOpen changes, so switching to wide, or
    // toggling moreOpen while wide, shuts the drawer.
    LaunchedEffect(wide, moreOpen.value) {
        if (wide) drawer.close()
    }
    LaunchedEffect(model.requestedFolderId) {
        // A null request changes nothing; a real one drops the override and the open-note flag so
        // the place content can show that folder.
        if (model.requestedFolderId != null) {
            placeOverride.value = false
            noteOpen.value = false
        }
    }

    val back = backToNotes(place.value, placeOverride.value, noteOpen.value, model.openNoteId, captureOpen.value)
    // When back is not handled otherwise, it falls through to selecting place 0.
    PlaceBackHandler(placeTransition, back, { onSelectPlace(0) })

    // The drawer is only offered to the content on compact widths.
    CompositionLocalProvider(LocalShellDrawer provides if (wide) null else drawer) {
        ShellPlaceContent(placeKey, palette, placeIndex, placeTransition, place, holder, placeOverride, model, wide,
            noteOpen, notesLibraryState, onStartCapture, onSelectPlace, onOpenAccount, onUpgrade, onOpenDrawer,
            focusDismiss, failure, libraryState, captureState, captureOpen, tasksState, captureMenuOpen, noteFilter,
            keyboardFocused, signOutOpen, context, sheetState, activityState, allNotesQuery, allNotesOpen, noticesOpen)
    }

    if (!wide) {
        // Only the first four places have a drawer entry.
        val selected = if (!placeOverride.value) place.value.ordinal.takeIf { it <= 3 } ?: -1 else -1
        ShellDrawerHost(model, drawer, selected, libraryState, tasksState, onSelectPlace,
            ShellDrawerFooter(navigation.jobs, navigation.attention, model.account.label, model.accountInitial,
                model.usage, {
                    // The drawer is closed first so it does not stay over the account surface that
                    // opens next.
                    drawer.close()
                    onOpenAccount()
                }))
    }

    if (allNotesOpen.value) {
        // Dismissing also clears the query, so the next opening starts without the previous
        // search.
        AssistantSheet(null, tr("Todas tus notas", "All your notes"), "", onDismiss = {
            allNotesOpen.value = false
            allNotesQuery.value = null
        }, model = model, query = allNotesQuery.value)
    }

    if (accountSheetOpen.value) {
        CompactAccountSheet(model, moreOpen.value,
            { accountSheetOpen.value = false },
            { onOpenSettings(SettingsPage.Home) },
            { moreOpen.value = !moreOpen.value },
            { onOpenSettings(SettingsPage.Account) },
            {
                // Entity bodies are resent before the sign-out flag is raised.
                model.resendEntityBodies()
                signOutOpen.value = true
            },
            { openActivityFromAccount(model, place) },
            {
                accountSheetOpen.value = false
                creditsOpen.value = true
            },
            { onOpenSettings(SettingsPage.WhatsNew) },
            {
                accountSheetOpen.value = false
                onUpgrade()
            },
            navigation.jobs, navigation.attention,
            { feedbackSource.value = "user-menu" })
    }

    // The trial start value persists until it is dismissed or snoozed, so this sheet reappears
    // once the capture, welcome, account, credits and feedback surfaces are all closed.
    model.trialStart?.let { start ->
        if (!captureMenuOpen.value && !captureOpen.value && !Access.welcome && !accountSheetOpen.value &&
            !creditsOpen.value && feedbackSource.value == null
        ) {
            TrialStartSheet(start, model::dismissTrialStart, model::snoozeTrialStart, {
                // Both action paths dismiss the trial start first, so the sheet does not come back
                // after settings or dictation opens.
                model.dismissTrialStart()
                onOpenSettings(settingsPage)
            }, {
                model.dismissTrialStart()
                onStartCapture(L.Dictate)
            })
        }
    }

    // Waiting for trialStart to be null keeps the two trial sheets from ever showing together.
    if (model.trialEnded && model.trialStart == null && !accountSheetOpen.value && !creditsOpen.value &&
        feedbackSource.value == null
    ) {
        TrialEndedSheet({ model.trialEnded = false }, {
            model.trialEnded = false
            onOpenSettings(settingsPage)
        })
    }

    if (signOutOpen.value) {
        // Because this effect sits inside the branch, it is forgotten when the flag turns false
        // and runs again on the next opening; the sheet waits for entityPendingReady.
        LaunchedEffect(Unit) {
            model.loadEntityPending()
        }
        if (model.entityPendingReady) {
            SignOutSheet(model.signOutState, { signOutOpen.value = false }, model::exportPendingEntities,
                { model.signOut(true) })
        }
    }

    LaunchedEffect(captureMenuOpen.value) {
        // The origin is cleared however the menu closes, so the next opening never reuses a stale
        // origin; the dismiss lambda below also clears it right away.
        if (!captureMenuOpen.value) CaptureMenuOrigin.clear()
    }
    if (captureMenuOpen.value) {
        CaptureMenu({
            captureMenuOpen.value = false
            CaptureMenuOrigin.clear()
        }, onStartCapture, {
            captureState.page = CapturePage.Recordings
            captureOpen.value = true
        }, captureState.recordings, CaptureMenuOrigin.dictate, CaptureMenuOrigin.inNote,
            CaptureMenuOrigin.atCursor, CaptureMenuOrigin.noteTitle)
    }

    val captureVisible = captureOpen.value
    // This uses the same rule as the drawer: only ordinals 0 to 3 pass through, and later places
    // are passed as -1.
    val capturePlace = if (place.value.ordinal <= 3) place.value.ordinal else -1
    CaptureHost(model, captureState, captureVisible, { captureOpen.value = it }, onSelectPlace, onOpenAccount, {
        // Each run builds the library from fresh lists of the current notes and folders, with a
        // new LibraryState.
        LibrarySurface(LibraryModel(model.notes.toList(), model.folders.toList()), LibraryState())
    }, capturePlace)

    if (creditsOpen.value) {
        CreditsSheetHost(model, { creditsOpen.value = false }, { openWeb(context, model, it) })
    }

    // The failure text is read during composition, so the export failure lambda only has to assign
    // a prepared string.
    val exportFailure = t(L.ExportFailure)
    model.export?.let { export ->
        ExportSheet(export, model::exportNotes, {
            model.export = null
            model.dismissLibraryDownload()
        }, { model.error = exportFailure })
    }

    LaunchedEffect(FeedbackRequest.pending) {
        // A pending request opens feedback with the source "pending" only when no other feedback
        // source is already set.
        if (FeedbackRequest.pending != null && feedbackSource.value == null) feedbackSource.value = "pending"
    }
    feedbackSource.value?.let { source ->
        val owner = CaptureRuntime.owner(context)
        if (owner == null) {
            // Feedback needs an owner; drop the request when there is none.
            FeedbackRequest.take()
            feedbackSource.value = null
        } else {
            // Keying on the owner means a different owner discards the sheet's remembered state
            // and rebuilds it.
            key(owner) {
                FeedbackSheet(owner, source, feedbackPage(place.value, placeOverride.value),
                    { feedbackSource.value = null })
            }
        }
    }

    if (noticesOpen.value) {
        NoticesHost({ noticesOpen.value = false })
    }

    // Starting a capture from the guide closes the open note first. Opening the menu clears the
    // origin before raising the flag, so the menu does not carry an earlier note's origin.
    WelcomeGuideHost(model, GuideShell(
        { route ->
            model.closeNote()
            onStartCapture(route)
        },
        {
            captureState.page = CapturePage.Recordings
            captureOpen.value = true
        },
        { openGuideNote(model, noteOpen, placeOverride, place, it) },
        captureMenuOpen.value,
        captureOpen.value,
        {
            CaptureMenuOrigin.clear()
            captureMenuOpen.value = true
        }
    ))
}
