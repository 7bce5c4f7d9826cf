/*
 * Holds the entity note editor's helpers: bilingual notices and failures, loading and choosing
 * saved versions of the body, keeping a new version when the text changed, flushing the editor on
 * stop or dispose, and the picture picker. loadVersions reads versions off the main thread, stores
 * them in the shared states, records the newest content as the kept text and hands the chosen
 * version to pickVersion, which updates selection state and sends "compare" to the controller.
 * keepOnLeave later compares the body against that kept text. pickPicture must store the target
 * view in pending before launching, because onPictureChosen reads that slot when the picker
 * returns.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EntityBodyJournal
import com.alrerix.android.i18n.CodeText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null language fails here with a NullPointerException from the non-null assertion, before
 * CodeText is reached.
 */
internal fun pickLabel(
    language: String?,
    context: Context,
    spanish: String,
    english: String,
    vararg arguments: Any?,
): String = CodeText.pick(language!!, spanish, english, arguments, context)

internal fun EditorUiState.showNotice(
    language: String,
    context: Context,
    spanish: String,
    english: String,
): Unit {
    // Sets the notice field rather than going through fail, unlike showFailure below.
    notice = pickLabel(language, context, spanish, english)
}

internal fun EditorUiState.showFailure(
    language: String,
    context: Context,
    spanish: String,
    english: String,
): Unit {
    fail(pickLabel(language, context, spanish, english))
}

private fun flushEditorThen(
    ui: EditorUiState,
    controller: EditorController,
    action: () -> Unit,
): Unit {
    // Hands flushThen the controller's readiness and a lambda sending "flush", with the action to
    // run afterwards.
    flushThen(ui, controller.ready, { controller.command("flush") }, action)
}

private fun pickVersion(
    ui: EditorUiState,
    controller: EditorController,
    selectedVersionId: MutableState<String?>,
    versionText: MutableState<String>,
    versionReady: MutableState<Boolean>,
    versions: MutableState<List<EntityVersion>>,
    chosen: EntityVersion,
): Unit {
    selectedVersionId.value = chosen.version.id
    versionText.value = chosen.content
    versionReady.value = true
    // indexOf gives -1 when the chosen version is not in the current list, and coerceAtLeast turns
    // that into 0, so the first entry is selected.
    ui.selectedVersion = versions.value.indexOf(chosen).coerceAtLeast(0)
    // The chosen version's full text goes to the controller with the "compare" command.
    controller.command("compare", chosen.content)
}

internal fun loadVersions(
    scope: CoroutineScope,
    context: Context,
    kind: String,
    entityId: String,
    versions: MutableState<List<EntityVersion>>,
    versionReady: MutableState<Boolean>,
    ui: EditorUiState,
    language: String,
    languageContext: Context,
    kept: MutableState<String>,
    selectedVersionId: MutableState<String?>,
    controller: EditorController,
    versionText: MutableState<String>,
): Job = scope.launch {
    try {
        val list = withContext(Dispatchers.IO) { readEntityVersions(context, kind, entityId) }
        // A null result means the versions are not available yet; an empty list instead reaches
        // the else branch and clears the selection.
        if (list == null) {
            versions.value = emptyList()
            versionReady.value = false
            ui.showNotice(
                language,
                languageContext,
                "Las versiones aparecen cuando termine de sincronizarse.",
                "Versions show up once it finishes syncing.",
            )
        } else {
            versions.value = list
            // The newest version becomes the kept baseline that keepOnLeave compares the body
            // against.
            list.firstOrNull()?.let { kept.value = it.content }
            // Keep the current selection when it still exists, else fall back to the newest version.
            val chosen = list.firstOrNull { candidate ->
                candidate.version.id == selectedVersionId.value
            } ?: list.firstOrNull()
            if (chosen != null) {
                pickVersion(ui, controller, selectedVersionId, versionText, versionReady, versions, chosen)
            } else {
                selectedVersionId.value = null
                versionReady.value = false
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the Job ends as cancelled instead of showing the
        // read-failure message.
        throw error
    } catch (error: Exception) {
        Log.e("EntityEditor", "Versions not read", error)
        ui.showFailure(
            language,
            languageContext,
            "No se pudieron leer las versiones. Revisa tu conexión y vuelve a intentarlo.",
            "Could not read the versions. Check your connection and try again.",
        )
    }
}

internal suspend fun keepCurrent(
    body: EntityBodyJournal,
    versions: MutableState<List<EntityVersion>>,
    context: Context,
    kind: String,
    entityId: String,
    title: String?,
): Boolean {
    val text = body.text
    val previous = versions.value.firstOrNull()
    // Returns true without saving when entityNeedsVersion reports no change against the newest
    // version, so "nothing to keep" counts as success.
    if (!entityNeedsVersion(text, previous?.content)) return true
    return withContext(Dispatchers.IO) {
        saveEntityVersion(context, kind, entityId, title, text)
    }
}

// Snapshots the body once on leaving, if it changed since the last kept text.
private fun keepOnLeave(
    body: EntityBodyJournal,
    context: Context,
    kind: String,
    entityId: String,
    title: String?,
    pending: MutableState<Boolean>,
    kept: MutableState<String>,
) {
    val current = body.text
    // Skips when nothing is pending or the body equals the kept text. Clearing pending and
    // updating kept before the snapshot call means a second call sees no change and does not
    // snapshot again.
    if (!pending.value || current == kept.value) return
    val before = kept.value
    pending.value = false
    kept.value = current
    EntityVersionSnapshots.keep(context, kind, entityId, title, current, before)
}

internal fun EditorUiState.commitTitle(
    selectedTitle: String?,
    onRename: ((String) -> Unit)?,
): Unit {
    // Whitespace is trimmed first: a draft of "  Plan " with the selected title "Plan" gives
    // "Plan" and no rename, and a blank or null draft gives an empty name and no rename.
    val name = draftTitle?.trim().orEmpty()
    if (name.isNotEmpty() && name != selectedTitle) onRename?.invoke(name)
}

private fun EditorUiState.closeSpelling(): Unit {
    spelling = null
    // Returns to the editing or reading page, depending on whether editing is on.
    page = if (editing) EditorPage.Editing else EditorPage.Reading
}

private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    ui: EditorUiState,
    controller: EditorController,
): DisposableEffectResult {
    // On ON_STOP the player is paused even when the editor is not ready, but "flush" is sent only
    // when it is.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) ui.player?.pause()
        if (event == Lifecycle.Event.ON_STOP && controller.ready) {
            controller.command("flush")
        }
    }
    lifecycle.addObserver(observer)
    return onDispose {
        lifecycle.removeObserver(observer)
        // The observer is removed first, then one last flush is sent if the editor is ready, so
        // leaving the composition also saves pending edits.
        if (controller.ready) controller.command("flush")
    }
}

private fun onPictureChosen(
    scope: CoroutineScope,
    pending: MutableState<String>,
    ui: EditorUiState,
    context: Context,
    uris: State<EntityUris>,
    language: String,
    languageContext: Context,
    uri: Uri?,
): Unit {
    val view = pending.value
    // The slot is cleared before the null check, so a cancelled pick (null uri) also leaves it
    // empty.
    pending.value = ""
    if (uri != null) scope.launch {
        uploadPicture(view, ui, context, uri, uris, language, languageContext)
    }
}

private fun pickPicture(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pending: MutableState<String>,
    ui: EditorUiState,
    language: String,
    context: Context,
    view: String,
): Unit {
    pending.value = view
    try {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } catch (error: Exception) {
        // The stored view is cleared again because no result will arrive to consume it.
        pending.value = ""
        Log.e("EntityEditor", "Picture picker not opened", error)
        ui.showFailure(
            language,
            context,
            "No se pudo completar la acción. Lo escrito sigue guardado.",
            "Could not complete the action. What you wrote stays saved.",
        )
    }
}
