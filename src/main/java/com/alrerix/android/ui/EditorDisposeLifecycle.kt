/*
 * Tears down a note's editor when its composition effect is disposed. It first unregisters the
 * stop observer, so no lifecycle event reaches the closing pane. It then commits the title using
 * the pane's shared title job, local note holder and mutex. After that it marks the note closed in
 * the local store, starts the close-time persist and finally schedules capture work.
 */
package com.alrerix.android.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.local.LocalNotesStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Commit the title synchronously, then persist the note on the view model's
 * durable scope, since the composition scope is cancelled when the pane goes.
 */
internal class EditorDisposeLifecycle(
    private val lifecycle: Lifecycle,
    private val stop: LifecycleEventObserver,
    private val id: String,
    private val vm: AppViewModel,
    private val ctx: Context,
    private val state: EditorUiState,
    private val titleJob: MutableState<Job?>,
    private val localNote: MutableState<LocalNote?>,
    private val titleWrites: Mutex,
    private val store: LocalNotesStore,
    private val codeLanguage: String,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(stop)
        editorPaneCommitTitle(
            state,
            ctx,
            titleJob,
            localNote,
            vm,
            titleWrites,
            store,
            id,
            codeLanguage
        )
        // The editor for this note is closed.
        LocalNotesStore.editorClosed(id)
        // Non-cancellable IO work, so leaving the screen does not drop it.
        vm.durableScope.launch(Dispatchers.IO + NonCancellable) {
            // This runs after dispose has returned and is not awaited, so its order relative to
            // the scheduled capture work is not fixed here.
            editorPaneClosePersist(store, id)
        }
        CaptureUiRepository.schedule(ctx) // schedule the queued capture work
    }
}
