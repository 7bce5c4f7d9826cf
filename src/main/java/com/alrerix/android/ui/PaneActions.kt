/*
 * Shared steps of the note editor pane's handlers: sending a surface or dock action through the
 * pane's one action callback, switching dock panels, leaving the surface, writing a metadata patch
 * of the open note, committing its typed title, resolving an attachment event to a viewable uri,
 * and showing failures and the photo-kept notice in the pane.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.alrerix.android.editor.EditorMedia
import com.alrerix.android.local.LocalNotesStore
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Sends the surface action [route], with no payload, through the pane's [onAction]. */
internal fun actEditorSurface(onAction: (String, Any?, JSONObject) -> Unit, route: String) =
    onAction(route, null, JSONObject())

/** Sends the dock action [route] with [value] as its payload through the pane's [onAction]. */
internal fun actEditorDock(onAction: (String, Any?, JSONObject) -> Unit, route: String, value: Any?) =
    onAction(route, value, JSONObject())

/**
 * Opens [page]'s panel in the keyboard dock, or, when it is the open one, closes it and returns to
 * the keyboard; the pane shows the page whose panel is open, else the editing page.
 */
internal fun toggleEditorDock(state: EditorUiState, dock: KeyboardDockState, page: EditorPage) {
    dock.openPanel(page.slug)
    state.page = if (dock.panel == page.slug) page else EditorPage.Editing
}

/** Leaves editing: the pane goes back to the reading page. */
internal fun leaveEditorSurface(state: EditorUiState) {
    state.editing = false
    state.page = EditorPage.Reading
}

/**
 * Writes [patch] into the metadata of note [id] on the IO dispatcher, one write at a time under
 * [localMutex]. When the view model's editor store is no longer [store] (the account changed) it
 * throws "account_changed" instead of writing through the stale store; other failures are thrown
 * to the caller as well.
 */
internal suspend fun editorPaneMetadata(
    store: LocalNotesStore,
    id: String,
    ctx: Context,
    s: EditorUiState,
    noteScope: CoroutineScope,
    localMutex: Mutex,
    vm: AppViewModel?,
    codeLanguage: String,
    patch: JSONObject,
) {
    withContext(Dispatchers.IO) {
        localMutex.withLock {
            if (vm != null && vm.editorLocalStore() !== store) throw IllegalStateException("account_changed")
            store.editMetadata(id, patch)
        }
    }
    s.localWrites += 1
}

/** Shows [photoKeptText] as the pane's notice once pending photos were kept on this phone. */
internal fun editorPanePhotoKept(
    photoKeptText: String,
    state: EditorUiState,
    codeLanguage: String,
    ctx: Context,
    localScope: CoroutineScope,
    text: String,
) {
    state.notice = photoKeptText
}

/** The attachment of editor [event] exported to a uri a viewer app can read. */
internal fun resolveUri(ctx: Context, event: JSONObject): Uri =
    EditorMedia.forAccount(ctx).export(ctx, event.getString("url"), event.optString("name"))

/**
 * Logs [error] and shows it as the pane's failure: a connection failure asks to check the
 * connection, anything else says the action could not be done.
 */
internal fun editorPaneFailure(state: EditorUiState, codeLanguage: String, ctx: Context, error: Exception) {
    Log.e("NoteEditor", "Editor action failed", error)
    state.fail(
        if (error is IOException) {
            pickLabel(codeLanguage, ctx, "Sin conexión. Revisa tu conexión y vuelve a intentarlo.", "Offline. Check your connection and try again.")
        } else {
            pickLabel(codeLanguage, ctx, "No se pudo completar. Vuelve a intentarlo.", "That could not be done. Try again.")
        },
    )
}

/** The open note as the pane holds it, mirrored from its local row by NoteObserver. */
internal typealias LocalNote = com.alrerix.android.net.Note

/**
 * Commits the title typed for note [id]: the pending title job is dropped, and a draft that
 * differs from [localNote]'s title is written under [titleWrites] on the view model's durable
 * scope, so closing the pane does not cancel the write.
 */
internal fun editorPaneCommitTitle(
    state: EditorUiState,
    ctx: Context,
    titleJob: MutableState<Job?>,
    localNote: MutableState<LocalNote?>,
    vm: AppViewModel,
    titleWrites: Mutex,
    store: LocalNotesStore,
    id: String,
    codeLanguage: String,
) {
    titleJob.value?.cancel()
    titleJob.value = null
    val title = state.draftTitle?.trim() ?: return
    if (title.isEmpty() || title == localNote.value?.title) return
    vm.durableScope.launch(Dispatchers.IO + NonCancellable) {
        try {
            titleWrites.withLock { writeEditorTitle(vm, store, id, title) }
            withContext(Dispatchers.Main) { state.localWrites += 1 }
        } catch (error: Exception) {
            withContext(Dispatchers.Main) { editorPaneFailure(state, codeLanguage, ctx, error) }
        }
    }
}

/** What closing the pane leaves to the store: the journal of note [id] folded once it is long. */
internal fun editorPaneClosePersist(store: LocalNotesStore, id: String) = store.compactIfNeeded(id)

/**
 * Whether the stored body may stand in for the page while it loads: it exists, no editor steps
 * wait on top of it and no [writesInFlight] are still on their way. [baseRef] is the body the
 * editor's base was taken from.
 */
internal fun readingPreviewAllowed(stepsPending: Boolean, baseRef: String?, bodyRef: String?, writesInFlight: Int): Boolean =
    bodyRef != null && !stepsPending && writesInFlight == 0
