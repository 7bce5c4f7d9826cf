/*
 * Holds the screen state for Notes and Tasks and starts the work behind it. A generation counter,
 * noteGeneration, ties loads to the current session. enterNotes and enterTasks compare it with the
 * generation they last loaded. Coroutines capture it at launch, so results that arrive after it
 * changes are dropped. Task links from Notes turn a remote id into a local one on the IO
 * dispatcher before acting. pullNotes runs a manual refresh guarded by notesPulling, and
 * startLiveNotes and stopLiveNotes must pair, since a live query is only created while liveHead is
 * null.
 */
package com.alrerix.android.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.flows.tr
import com.alrerix.android.local.NotesLiveWatch
import com.alrerix.android.local.TaskHistoryRow
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.ConvexLiveQuery
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.SessionManager
import com.alrerix.android.work.NotesSyncWorker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * True while a manual pull runs; pullNotes clears it in a finally block, so it resets even
     * when the refresh throws.
     */
    var notesPulling by mutableStateOf(false)
        private set
    /** Generación de la última carga completa de Notas. */
    private var notesRefreshed = 0L
    /** Refresco de Notas en curso, si lo hay. */
    private var noteRefresh: Job? = null
    /** El trabajo lanzado en otra generación se descarta al terminar. */
    internal var noteGeneration = 0L
    /**
     * Generation in which Tasks last loaded; enterTasks sets it before loading, so a second entry
     * in the same generation does nothing even while the first load is still running.
     */
    private var tasksStarted = 0L
    /** Historial de tareas. */
    val taskHistory = mutableStateListOf<TaskHistoryRow>()
    var tasksPending by mutableStateOf(0)
        internal set
    var tasksStuck by mutableStateOf(0)
        internal set
    var tasksIssue by mutableStateOf<String?>(null)
        internal set
    var tasksNotice by mutableStateOf<String?>(null)
        internal set
    var tasksReminderPermission by mutableStateOf(false)
    var tasksReminderRequired by mutableStateOf(false)
        internal set
    var taskClipboardCount by mutableStateOf(0)
        internal set
    var requestedCardId by mutableStateOf<String?>(null)
    /** Pedido para abrir una Tarea fuera de su pestaña. */
    var requestedTaskId by mutableStateOf<String?>(null)
        private set
    /**
     * Live query handle; non-null means a subscription exists, which blocks a second start.
     */
    private var liveHead: ConvexLiveQuery? = null
    /**
     * Starts as an empty watch; each live query captures the instance current at its start, and
     * stopLiveNotes pauses it.
     */
    private var liveWatch: NotesLiveWatch = object : NotesLiveWatch() {}

    /** El usuario toca una carpeta. */
    fun selectFolder(id: String?) {
        setSelectedFolderId(id)
    }

    /** Entra en Notas: recarga solo si la generación cambió o queda una incidencia de sync. */
    fun enterNotes() {
        // Example: with notesRefreshed 3, noteGeneration 3 and no sync issue, it returns without
        // loading; once the generation becomes 4, the next entry reloads.
        if (notesRefreshed == noteGeneration && notesSyncIssue == null) return
        loadNotes()
    }

    /** Entra en Tareas: carga una vez por generación. */
    fun enterTasks() {
        if (tasksStarted == noteGeneration) return
        tasksStarted = noteGeneration
        loadTasks()
    }

    /** Clave de la cuenta actual; vacía sin cuenta. */
    val tasksAccountKey: String
        get() = NotesRepository.account(ctx)?.key() ?: ""

    /**
     * Cleared once the Tasks screen has handled the request, so the same Task is not opened again.
     */
    fun consumeTaskRequest() { requestedTaskId = null }

    /** Una Nota pide abrir su Tarea: se cierra la Nota antes de pedirla. */
    fun openTaskFromNote(id: String) { closeNote(); requestedTaskId = id }

    /** Archiva o restaura la Tarea enlazada por su id remoto, si ya está en el teléfono. */
    fun trashTaskLink(remote: String, archived: Boolean, done: () -> Unit) {
        // Captured before the launch and compared after the IO lookup, so a generation change in
        // between discards the result.
        val generacion = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val local = withContext(Dispatchers.IO) { session.localTaskId(remote) }
                if (generacion != noteGeneration) return@launch
                // No local id yet: Tasks are reloaded and a retry message is shown instead of
                // acting.
                if (local == null) {
                    loadTasks()
                    setError(
                        tr(
                            "Esta tarea aún no llega al teléfono. Vuelve a intentarlo en un momento.",
                            "This task has not reached the phone yet. Try again in a moment.",
                        )
                    )
                } else {
                    // archived true maps to "archive" and false to "restore", on the single local
                    // id; done is handed on to taskAction.
                    taskAction(TaskAction(if (archived) "archive" else "restore", setOf(local)), done)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    /** Abre una Tarea enlazada por su id remoto, si pertenece a la cuenta actual. */
    fun openTaskLink(id: String, scope: String? = null) {
        // A link scoped to another account is ignored; with no scope it opens for any account.
        if (scope != null && scope != tasksAccountKey) return
        val generacion = noteGeneration
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                val opened = withContext(Dispatchers.IO) { session.localTaskId(id) }
                if (generacion == noteGeneration) {
                    // opened can be null when the Task is not local yet; it is still stored and
                    // Tasks are reloaded.
                    requestedTaskId = opened
                    loadTasks()
                }
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    fun pullNotes() {
        // Returns when signed out or already pulling, so repeated taps don't stack pulls.
        if (!signedIn || notesPulling) return
        notesPulling = true
        // Schedules the background sync in addition to the in-process refresh below.
        NotesSyncWorker.schedule(ctx, NotesSyncWorker.Trigger.FOREGROUND)
        viewModelScope.launch {
            try {
                // Espera a un refresco en curso antes de pedir uno nuevo.
                noteRefresh?.join()
                // The up-to-date notice appears only when refreshNotes returns true, and the
                // refresh runs without the busy indicator.
                if (refreshNotes(showBusy = false)) {
                    setLibraryMessage(LibraryNotice(ctx.getString(R.string.notes_up_to_date)))
                }
            } finally {
                notesPulling = false
            }
        }
    }

    /** Escucha en vivo el cursor de cabecera de Notas y se lo pasa a la vigilancia local. */
    fun startLiveNotes() {
        // Calling again while a query exists does nothing; stopLiveNotes must run before a new one
        // can start.
        if (!signedIn || liveHead != null) return
        // Copied to a local, so the callbacks keep feeding the watch that was current at start.
        val watch = liveWatch
        liveHead = ConvexLiveQuery(
            fn = "sync:head",
            args = JSONObject(),
            getToken = { AuthStore.token(ctx) },
            onUnauthorized = { retracted -> SessionManager.tryRefresh(ctx, retracted) },
            onData = { data ->
                val cursor = (data as? JSONObject)?.optString("headCursor")
                if (!cursor.isNullOrBlank()) watch.head(cursor)
            },
            onError = { motive ->
                Log.w("Notes", "Live notes unavailable: $motive, the app reads them when it comes back")
            },
        ).also { it.start() }
    }

    fun stopLiveNotes() {
        // The query is closed before the handle is cleared, and then the local watch is paused.
        liveHead?.close()
        liveHead = null
        liveWatch.pause()
    }
}
