/*
 * Serves task-link and task-history data to the UI and records link changes. Everything reads
 * through notesSession, and when it is null every reader yields an empty result. Link lists are
 * rebuilt from the local notes and tasks stores, and lead-card titles come from the flows store.
 * Link edits go through CommandOutbox on the IO dispatcher, and a background notes sync is
 * scheduled unless the outbox result is classified as terminal. Task events come straight from the
 * server, and signOutState summarises local work for sign-out.
 */
package com.alrerix.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.flows.tr
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A null session makes taskLinks, taskRowLinks and taskEvents return empty results, and makes
     * linkTask's IO block answer false.
     */
    private var notesSession: NotesRepository.Session? = null

    /**
     * Any emission of sync state, notes or tasks triggers a full re-read. distinctUntilChanged
     * drops identical lists, and flowOn moves the database reads onto IO.
     */
    fun taskLinks(taskId: String): Flow<List<EntityLink>> =
        notesSession?.store?.let { st ->
            combine(
                st.dao.observeSyncState(),
                st.dao.observeNotes(),
                LocalTasksStore(st).dao.observeTasks(),
            ) { _, _, _ -> readTaskLinks(st, taskId) }
                .distinctUntilChanged()
                .flowOn(Dispatchers.IO)
        } ?: flowOf(emptyList())

    /** Links of each of the given tasks, keyed by task id. */
    fun taskRowLinks(ids: Set<String>): Flow<Map<String, List<EntityLink>>> =
        notesSession?.store?.let { observeTaskRowLinks(it, ids) } ?: flowOf(emptyMap())

    /** Resolves the entities related to a task together with their current titles. */
    private fun readTaskLinks(st: LocalNotesStore, taskId: String): List<EntityLink> {
        // Relations are stored by remote id, so a task that has never synced (no remoteId) has no
        // links.
        val tasks = LocalTasksStore(st)
        val task = tasks.dao.task(taskId) ?: return emptyList()
        val remoteId = task.remoteId ?: return emptyList()
        // A relation counts whichever end the task sits on, and the other end becomes the link. If
        // both task→note N and note N→task exist, distinct leaves a single ("note", N) pair.
        val kinds = st.dao.editorRelations()
            .mapNotNull {
                when {
                    it.fromType == "task" && it.fromId == remoteId -> it.toType to it.toId
                    it.toType == "task" && it.toId == remoteId -> it.fromType to it.fromId
                    else -> null
                }
            }.distinct()
        if (kinds.isEmpty()) return emptyList()
        // The flows store is opened only when some link is a lead. If opening fails it yields
        // null, so card titles come out empty instead of throwing.
        val flowsDao = if (kinds.any { it.first == "lead" }) {
            runCatching { FlowsRepository.session(ctx).store.dao }.getOrNull()
        } else {
            null
        }
        // Task ids in relations are remote ones. localMapping turns them into local ids and falls
        // back to the id itself. Types other than note and task are looked up as flows cards by
        // remote id.
        return kinds.map { (type, id) ->
            val title = when (type) {
                "note" -> st.dao.note(id)?.takeIf { !it.archived }?.title
                "task" -> (st.dao.localMapping("task", id)?.localId ?: id)
                    .let { tasks.dao.task(it) }
                    ?.takeIf { !it.archived }
                    ?.let { JSONObject(it.json).optString("title") }
                else -> flowsDao?.byRemote("card", id)?.firstOrNull()
                    ?.let { JSONObject(it.json).optString("name") }
            }
            // Archived, missing or blank-titled entities still produce a link, with an empty
            // title.
            EntityLink(type, id, title?.takeIf(String::isNotBlank).orEmpty())
        }
    }

    /** Adds or removes a link between a task and another entity, then schedules a sync. */
    fun linkTask(taskId: String, type: String, targetId: String, add: Boolean, picked: Boolean = true) {
        // Any device language other than Spanish gets the English message.
        val english = ctx.resources.configuration.locales[0].language != "es"
        viewModelScope.launch {
            try {
                val session = observeLocalNotes()
                // waiting is true only when the outbox result is classified TERMINAL. A null
                // session or a null result gives false, and a sync is scheduled.
                val waiting = withContext(Dispatchers.IO) {
                    if (session == null) {
                        false
                    } else {
                        // A picked target sends a RELATION_SET command whose present flag carries
                        // add. Otherwise the answer is keyed by targetId.
                        if (picked) {
                            CommandOutbox.intend(
                                session.owner,
                                session.deviceId,
                                OutboxKind.RELATION_SET,
                                mapOf(
                                    "fromType" to "task",
                                    "fromId" to taskId,
                                    "toType" to type,
                                    "toId" to targetId,
                                    "present" to add,
                                ),
                            )
                        } else {
                            CommandOutbox.answer(session.owner, session.deviceId, targetId, add)
                        }?.let(OutboxGate::classify)?.kind == OutboxRejectKind.TERMINAL
                    }
                }
                if (waiting) {
                    // The message is shown instead of scheduling a sync, so nothing is pushed for
                    // this rejected link.
                    setError(
                        tr(
                            english,
                            "La tarea o lo que vinculas a\u00fan no se sincroniza. Vinc\u00falalo cuando tengas conexi\u00f3n.",
                            "The task or what you link has not synced yet. Link it once you are online.",
                        ),
                    )
                } else {
                    NotesSyncWorker.schedule(ctx)
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so the viewModelScope coroutine still stops when the
                // view model clears.
                throw throwable
            } catch (throwable: Exception) {
                // Any other failure is passed to report rather than crashing the coroutine.
                report(throwable)
            }
        }
    }

    /** The task's event history, queried from the server. */
    suspend fun taskEvents(taskId: String): List<JSONObject> = withContext(Dispatchers.IO) {
        // An empty list covers no session, an unknown local task, or a task without a remote id.
        val session = notesSession ?: return@withContext emptyList()
        val task = LocalTasksStore(session.store).dao.task(taskId) ?: return@withContext emptyList()
        val remoteId = task.remoteId ?: return@withContext emptyList()
        // The server is queried with the remote id under the session owner, and each array element
        // is returned as its own JSONObject.
        val result = ConvexClient.queryArray(
            ctx,
            "tasks:listEvents",
            JSONObject().put("taskId", remoteId),
            session.owner,
        )
        (0 until result.length()).map { result.getJSONObject(it) }
    }

    companion object {
        /**
         * Counts captures not yet fully done: SAVED, PENDING_UPLOAD, TRANSCRIBING or ERROR. For
         * example, [SAVED, ERROR, another state] gives 2. The change count and the capturing flag
         * pass through unchanged.
         */
        internal fun signOutState(
            changes: Int,
            captures: List<CaptureState>,
            capturing: Boolean,
        ): SignOutState = SignOutState(
            changes,
            captures.count {
                setOf(
                    CaptureState.SAVED,
                    CaptureState.PENDING_UPLOAD,
                    CaptureState.TRANSCRIBING,
                    CaptureState.ERROR,
                ).contains(it)
            },
            capturing,
        )
    }
}
