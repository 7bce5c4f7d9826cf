/*
 * Builds the app shell's routing glue: ActivityHostRoute passes the shared Compose states into
 * ActivityHost and turns its callbacks into state changes. The small helpers close a panel's flag
 * before they act. shellPlace reduces the shell state to a place key and a nesting level, where
 * the first matching condition wins.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alrerix.android.net.SpeechPlayer

@Composable
private fun ActivityHostRoute(
    model: AppViewModel,
    activityState: ActivityState,
    capture: CaptureViewState,
    openActivity: MutableState<Boolean>,
    tab: MutableState<Tab>,
    noteSearch: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    notificationsOpen: MutableState<Boolean>,
    activitySearchOpen: MutableState<Boolean>,
) {
    val playingId = SpeechPlayer.reading
    // Only a playing or paused reading is reported; a paused one carries a "paused:" prefix.
    val voiceId = playingId?.let {
        when (SpeechPlayer.state) {
            SpeechPlayer.State.Playing -> it
            SpeechPlayer.State.Paused -> "paused:$it"
            else -> null
        }
    }
    // Every navigation callback clears openActivity before it changes the tab or opens search, so
    // the activity panel does not stay open over the destination. onCommand sets
    // capture.selectedId before capture.request.
    ActivityHost(
        model = model,
        activity = activityState,
        voiceId = voiceId,
        onCommand = { id, command ->
            capture.selectedId = id
            capture.request = command
        },
        onClose = { setFlag37(openActivity, false) },
        onOpenNote = { id ->
            setFlag37(openActivity, false)
            setTab(tab, Tab.Notes)
            model.openNote(id)
        },
        onThreadPick = { thread ->
            setFlag37(openActivity, false)
            setText(noteSearch, thread)
            setFlag27(searchOpen, true)
        },
        onOpenPanel = { setFlag40(notificationsOpen, true) },
        onOpenSearch = { setFlag43(activitySearchOpen, true) },
    )
}

/**
 * Closes notifications and the activity panel, then shows Notes. A null id closes any open note
 * instead of opening one, and a given id is opened with reveal = false.
 */
private fun openActivityNote(
    model: AppViewModel,
    notifications: MutableState<Boolean>,
    openActivity: MutableState<Boolean>,
    tab: MutableState<Tab>,
    id: String?,
) {
    setFlag24(notifications, false)
    setFlag37(openActivity, false)
    setTab(tab, Tab.Notes)
    if (id != null) model.openNote(id, reveal = false) else model.closeNote()
}

/**
 * Both closeThen overloads clear holder before running action, so action already sees the panel
 * closed.
 */
private fun closeThen(holder: MutableState<Boolean>, action: (Int) -> Unit, id: Int) {
    setFlag24(holder, false)
    action(id)
}

private fun closeThen(holder: MutableState<Boolean>, action: () -> Unit) {
    setFlag24(holder, false)
    action()
}

/** Closes the panel held by [holder], then runs [action]. */
private fun dismissThen(holder: MutableState<Boolean>, action: () -> Unit) {
    setFlag18(holder, false)
    action()
}

/** Shows the pending review queue on the Notes tab. */
private fun revealPending(model: AppViewModel, tab: MutableState<Tab>) {
    setTab(tab, Tab.Notes)
    model.reviewPending()
}

/**
 * Returns the place key for the current shell state together with its nesting level.
 */
fun shellPlace(
    tab: Tab,
    tablet: Boolean,
    openNote: String?,
    settings: SettingsPage,
    activity: Boolean,
    search: Boolean,
    techLog: Boolean,
): Pair<String, Int> = when {
    // Branch order sets priority. For example, with search and activity both true, the result is
    // "search" to 1, and techLog outranks both at level 3.
    techLog -> "techlog" to 3
    search -> "search" to 1
    activity -> "activity" to 1
    // Account always yields a settings key, and only pages other than Home reach level 2. For
    // example, Home gives "settings:Home" to 1.
    tab == Tab.Account -> "settings:${settings.name}" to
        if (settings != SettingsPage.Home) 2 else 1
    openNote != null && tab == Tab.Boards -> notePlace(openNote) to 1
    // On a tablet, a note open on Notes stays at tab level, giving "tab:Notes" to 0. On Boards, an
    // open note counts whatever the screen size.
    openNote != null && tab == Tab.Notes && !tablet -> notePlace(openNote) to 1
    else -> "tab:${tab.name}" to 0
}

/**
 * The single "note:<id>" key format used by both note branches of shellPlace.
 */
fun notePlace(id: String): String = "note:$id"

/** Label of the module at [index]. */
@Composable
private fun moduleName(index: Int): String = when (index) {
    0 -> et("Notas", "Notes")
    1 -> et("Tareas", "Tasks")
    2 -> et("Flujos", "Flows")
    3 -> et("Grafo", "Graph")
    // Any index outside 0..4, negatives included, falls through to the Activity label.
    4 -> et("Configuración", "Settings")
    else -> et("Actividad", "Activity")
}
