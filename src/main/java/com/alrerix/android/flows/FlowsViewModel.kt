/*
 * Holds the Flows screen state for the signed-in account and sends each user action to that
 * account's FlowsStore session. The UI reads one Compose model, which publish builds from `latest`
 * plus the offline flag, the load issue and the owner label. Local writes take one shared mutex
 * and run on the IO dispatcher, and most of them then schedule FlowsSyncWorker. After the lock,
 * each write checks the signed-in account again, so a callback is dropped if the account has
 * changed. File actions go through network and report back through Result callbacks.
 */
package com.alrerix.android.flows

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.UsageEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class FlowsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The only snapshot Compose observes, and only publish assigns it, so internal fields changed
     * elsewhere stay hidden until publish runs.
     */
    var model by mutableStateOf(FlowsModel(loading = true)); private set
    var notice by mutableStateOf<String?>(null)
    /**
     * Shared by write, discard, keepNote and create, so their store changes run one at a time and
     * never interleave.
     */
    private val writes = Mutex()
    internal val ctx get() = getApplication<Application>()
    internal val focus = MutableStateFlow<String?>(null)
    /**
     * Incremented on every real start, and that value is handed to observeStore along with the new
     * launch.
     */
    internal var generation = 0L
    /**
     * The last model without the offline, loadIssue and owner fields; publish adds those three
     * each time.
     */
    internal var latest = FlowsModel(loading = true)
    internal var offline = false
    internal var loadIssue: String? = null
    internal var session: FlowsRepository.Session? = null
    private var historyFlow: FlowRecord? = null
    private var observation: Job? = null
    private var historyJob: Job? = null
    private var owner = ""

    internal fun publish() {
        model = latest.copy(issue = loadIssue, offline = offline, owner = owner)
    }

    fun focus(flowId: String?) { focus.value = flowId }

    fun owner(label: String) {
        // Returns early on the same label so that an unchanged owner does not trigger another
        // publish.
        if (owner == label) return
        owner = label
        publish()
    }

    fun start() {
        // Does nothing with no account; if the session already belongs to this account scope, the
        // running observer is kept.
        val scope = NotesRepository.account(ctx) ?: return
        if (session?.store?.scope == scope) return
        val local = ++generation
        // The old observer is cancelled before the state is reset, and a loading model is
        // published before the new observer starts.
        observation?.cancel()
        latest = FlowsModel(loading = true); loadIssue = null; offline = false; publish()
        observation = viewModelScope.launch { observeStore(local, this@FlowsViewModel) }
    }

    /**
     * Keeps the local work and shows the exception message, or "local_error" when the exception
     * has none.
     */
    internal fun fail(e: Exception) { Log.e("Flows", "Flow action failed with local work retained", e); notice = e.message ?: "local_error" }

    private fun write(done: () -> Unit = {}, sync: Boolean = true,
                      action: (FlowsStore) -> Unit) {
        // The session is captured when the call is made, so a later start does not redirect this
        // write; with no session the action is dropped.
        val repo = session ?: return
        viewModelScope.launch {
            try {
                writes.withLock {
                    withContext(Dispatchers.IO) { repo.writeSession(action) }
                }
                // The account may have changed while this write waited for the lock, so done and
                // the sync are skipped for a stale scope.
                if (NotesRepository.account(ctx) != repo.store.scope) return@launch
                done()
                if (sync) FlowsSyncWorker.schedule(ctx)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    fun refresh() {
        val repo = session ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { repo.refreshSync() }
                // A successful refresh clears both flags and reloads history when a history panel
                // is open.
                loadIssue = null; offline = false
                historyFlow?.let { history(it) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: java.io.IOException) {
                Log.w("Flows", "Flows refresh waits for the network", e)
                offline = true
            } catch (e: Exception) {
                Log.e("Flows", "Flows refresh failed with local data retained", e)
                loadIssue = e.message ?: "sync_failed"
            }
            publish()
        }
    }

    fun discard(rejection: FlowRejection, done: (List<OutboxOperation>) -> Unit = {}) {
        val repo = session ?: return
        viewModelScope.launch {
            try {
                val dropped = writes.withLock {
                    withContext(Dispatchers.IO) { discardDroppedWork(repo, rejection) }
                }
                if (NotesRepository.account(ctx) != repo.store.scope) return@launch
                // The dropped outbox operations go to done before a refresh loads state again.
                done(dropped); refresh()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    fun keepNote(rejection: FlowRejection, done: () -> Unit = {}) {
        val repo = session ?: return
        viewModelScope.launch {
            try {
                val kept = writes.withLock {
                    withContext(Dispatchers.IO) { keepNoteKeptWork(repo, rejection) }
                }
                if (NotesRepository.account(ctx) != repo.store.scope) return@launch
                // If keepNoteKept reports false, done is skipped, but the refresh still runs.
                if (kept) done()
                refresh()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    fun context(card: FlowRecord) {
        val repo = session ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { contextLoadWork(repo, card) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    /**
     * Picks the server id in order: the DAO row's remoteId, then a legacy "_id" that differs from
     * the id, then the id itself.
     */
    private fun remoteCard(card: FlowRecord): String {
        val row = session?.store?.dao?.row("card", card.id)
        row?.remoteId?.let { return it }
        val legacy = card.text("_id").takeIf { it.isNotBlank() && it != card.id }
        if (legacy != null) return legacy
        // A locally generated UUID means the card has no server id yet.
        check(!card.id.matches(Regex("[0-9a-f]{8}-[0-9a-f-]{27}"))) { "card_not_synced" }
        return card.id
    }

    private fun <T> network(done: (Result<T>) -> Unit, block: () -> T) {
        viewModelScope.launch { networkCall(done, block) }
    }

    private val fileOwner get() = CaptureRuntime.owner(ctx)

    fun attachFile(card: FlowRecord, uri: Uri, done: (Result<Unit>) -> Unit) =
        network<Unit>({ result -> if (result.isSuccess) context(card); done(result) }) {
            FlowCardFiles.attach(ctx, remoteCard(card), FlowCardFiles.copy(ctx, uri), fileOwner)
        }

    fun openAttachment(file: FlowRecord, done: (Result<String>) -> Unit) = network(done) {
        FlowCardFiles.attachmentUrl(ctx, file.text("_id", file.id), fileOwner)
    }

    fun fieldFile(uri: Uri, done: (Result<String>) -> Unit) = network(done) {
        FlowCardFiles.fieldFile(ctx, FlowCardFiles.copy(ctx, uri), fileOwner)
    }

    fun attachTask(card: FlowRecord, taskId: String, waiting: () -> Unit) {
        viewModelScope.launch { attachTaskWork(waiting, this@FlowsViewModel, card, taskId) }
    }

    /**
     * Passing null forgets the open flow, so later refreshes stop reloading history.
     */
    fun historyOpen(flow: FlowRecord?) { historyFlow = flow; if (flow != null) history(flow) }

    fun history(flow: FlowRecord, export: ((String) -> Unit)? = null) {
        val repo = session ?: return
        // Plain loads are skipped while one is running; exports always launch and never replace
        // historyJob.
        if (export == null && historyJob?.isActive == true) return
        val job = viewModelScope.launch { historyJobWork(export, this@FlowsViewModel, repo, flow) }
        if (export == null) historyJob = job
    }

    fun create(type: String, args: JSONObject, done: (String) -> Unit = {}) {
        val repo = session ?: return
        viewModelScope.launch {
            try {
                val id = writes.withLock {
                    withContext(Dispatchers.IO) { createIdWork(repo, type, args) }
                }
                if (NotesRepository.account(ctx) != repo.store.scope) return@launch
                done(id)
                // Unlike write, create always schedules a sync, and done receives the new id
                // first.
                FlowsSyncWorker.schedule(ctx)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    fun update(type: String, id: String, patch: JSONObject) = write { it.update(type, id, patch) }

    fun updateNote(id: String, note: String, base: String, done: () -> Unit = {}) =
        write(done) { it.updateNote(id, note, base) }

    fun trash(type: String, ids: List<String>, restore: Boolean = false) =
        write { store -> ids.forEach { store.trash(type, it, restore) } }

    /**
     * Only the "pins" preference schedules a sync worker; other preferences are written without
     * scheduling one.
     */
    fun preference(id: String, value: JSONObject) =
        write(sync = id == "pins") { it.userPreference(id, value) }

    fun command(type: String, id: String, path: String, args: JSONObject,
                projection: JSONObject? = null) =
        write { store -> store.enqueue(type, id, path, args, projection) }

    /**
     * With a session, the store retry waits behind the write lock while refresh starts at once,
     * without waiting for that retry.
     */
    fun retry() = if (session == null) start() else { write { it.retry() }; refresh() }

    fun duplicate(flow: FlowRecord) =
        write { it.enqueue("flow", flow.id, "crm:duplicateFlow", JSONObject().put("id", flow.id)) }

    fun duplicateCard(
        card: FlowRecord,
        flowId: String = card.flowId,
        stage: String? = null,
        done: (String) -> Unit = {},
    ) {
        val duplicate = JSONObject()
        // Only the fields in CARD_FIELDS that the card has are copied, so the id and flowId are
        // not copied from the source card.
        CARD_FIELDS.forEach { key -> if (card.data.has(key)) duplicate.put(key, card.data[key]) }
        // A translated suffix marks the copy, so "Acme" becomes "Acme (copy)" in English; flowId
        // defaults to the source card's flow.
        duplicate.put("name", card.name + tr(" (copia)", " (copy)")).put("flowId", flowId)
        stage?.let { duplicate.put("stage", it) }
        create("card", duplicate, done)
    }

    fun schedule(
        card: FlowRecord,
        title: String,
        due: Long,
        type: String,
        next: Boolean,
    ) = write { store ->
        val activity = store.create(
            "task",
            JSONObject().put("title", title).put("body", "")
            .put("leadId", card.id).put("dueAt", due).put("activityType", type)
        )
        // The task and the card's link to it are written in the same locked action, using the id
        // that store.create returned.
        if (next) store.update("card", card.id, JSONObject().put("nextStepTaskId", activity))
    }

    fun nextStep(card: FlowRecord, activity: FlowRecord) =
        write { store ->
            store.update("card", card.id, JSONObject().put("nextStepTaskId", activity.activityRef))
        }

    fun saveView(view: FlowSavedView, remove: Boolean = false) =
        write { it.saveView(view, remove) }

    fun importCards(flowId: String, rows: List<JSONObject>, done: () -> Unit) = write(done) {
        // Each row is merged with the target flowId, and totalRows counts the rows as they were
        // given.
        val leads = rows.map { it.merge(JSONObject().put("flowId", flowId)) }
        it.enqueue(
            "flow", flowId, "crm:importLeads",
            JSONObject().put("leads", JSONArray(leads)).put("totalRows", rows.size),
        )
        // The usage event is recorded on the IO thread inside the locked action, before done runs.
        UsageEvents.imported("leads", "picker")
    }

    companion object {
        /**
         * Fields that duplicateCard copies from a card into its duplicate.
         */
        val CARD_FIELDS = listOf(
            "name", "stage", "company", "phone", "email", "country", "address",
            "note", "expectedRevenue", "currency", "probability", "revenueKind",
            "billingCadence", "expectedCloseDate", "tags", "source",
            "lostReason", "customFields",
        )
    }
}
