/*
 * Drains one account's pending notes and note properties to the cloud in a WorkManager job, and
 * decides when that job is enqueued. Edits, foregrounding, sign-in and network recovery call
 * schedule, which debounces each trigger per account in a coroutine and then enqueues an immediate
 * unique request. doWork checks safe mode and that the account still matches, then drains notes
 * and properties under the session's network lock. It then enqueues a separate delayed request for
 * the earliest record still due and sends waiting photos. watchNetwork must be called once so that
 * network recovery can start a drain.
 */
package com.alrerix.android.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.alrerix.android.diagnostics.BackgroundWork
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.documents.NotePhotos
import com.alrerix.android.flows.tr
import com.alrerix.android.local.NotesSynchronizer
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.properties.PropertiesSynchronizer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drains the local note outbox to the cloud. WorkManager runs it only when the network is connected and
 * retries with backoff.
 */
class NotesSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * The result tells WorkManager what to do next: success ends this request, retry reruns it
     * with backoff. Only safe mode and exceptions lead to retry.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // While safe mode holds the local vault, retry later instead of syncing.
        if (SafeMode.holding) return@withContext Result.retry()
        // With no signed-in account there is nothing to drain, so success stops WorkManager from
        // retrying.
        val live = NotesRepository.account(applicationContext) ?: return@withContext Result.success()
        if (live.key() != inputData.getString(KEY_SCOPE)) return@withContext Result.success() // enqueued for another account
        // Declared outside the try so the catch can record the error in the store being drained.
        // It stays null if session() itself throws.
        var session: NotesRepository.Session? = null
        try {
            val current = NotesRepository.session(applicationContext)
            session = current
            // The session may already belong to another account after a sign-out.
            if (current.store.scope != live) return@withContext Result.success()
            // The wake flag is set only by Trigger.NETWORK requests.
            if (inputData.getBoolean(KEY_WAKE, false)) {
                // A drain triggered by network recovery clears the offline backoff.
                current.store.wakeOffline()
            }
            // Notes and their properties drain under the same network lock; the earliest next due time wins.
            val due = current.networkLock.withLock {
                // Each drain returns the next time something is due as epoch milliseconds, or null
                // when nothing waits.
                val notesDue = current.synchronizer.drain()
                val propertyDue = PropertiesSynchronizer.forAccount(applicationContext, current).drain()
                // Example: notesDue = now + 5000 and propertyDue = null give now + 5000, a delayed
                // drain in 5 s. If both are null, no follow-up is enqueued.
                listOfNotNull(notesDue, propertyDue).minOrNull()
            }
            // Reschedule for the earliest pending record, at least a second from now.
            due?.let { enqueue(applicationContext, live.key(), (it - System.currentTimeMillis()).coerceAtLeast(1_000)) }
            // Send note photos still waiting for upload.
            NotePhotos.sendWaiting(applicationContext)
            // Records that are not yet due are covered by the delayed request, so this run ends as
            // success.
            Result.success()
        } catch (error: Exception) {
            Log.e("NotesSync", "Local note synchronization failed", error)
            // Expected offline, backoff and sign-in failures are not surfaced to the user.
            val fatal = NotesSynchronizer.errorCode(error) !in setOf("offline", "retry_wait", "auth_required")
            if (fatal) Notices.background(
                applicationContext,
                "notes-sync",
                syncFailed(),
                error,
            )
            // Record the failure in the local store's sync state.
            try {
                // If the session could not be opened, session is null and nothing is recorded.
                session?.store?.recordState("error", NotesSynchronizer.errorCode(error))
            } catch (stateError: Exception) {
                Log.e("NotesSync", "Cannot record sync failure", stateError)
            }
            // Every failure retries, expected ones included, so WorkManager's exponential backoff
            // from 30 seconds paces the attempts.
            Result.retry()
        }
    }

    /** How long each trigger is debounced before the work is enqueued. */
    enum class Trigger(val delayMillis: Long) {
        /**
         * CHANGE and EDIT wait 300 ms and 1.5 s so a burst of calls collapses into one enqueue.
         * The other triggers enqueue at once.
         */
        CHANGE(300),
        EDIT(1_500),
        FOREGROUND(IMMEDIATE_MILLIS),
        LOGIN(IMMEDIATE_MILLIS),
        NETWORK(IMMEDIATE_MILLIS),
    }

    companion object {
        /**
         * Input keys that enqueue writes and doWork reads back.
         */
        private const val KEY_SCOPE = "scope"
        private const val KEY_WAKE = "wake"

        /** No debounce delay. */
        private const val IMMEDIATE_MILLIS = 0L

        /** The network callback is registered once per process. */
        private val watching = AtomicBoolean(false)

        /** Application-wide scope for debounced scheduling. */
        internal var scheduler: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** One pending scheduling job per account scope and trigger. */
        private val debounced = ConcurrentHashMap<String, Job>()

        /** Debounces and enqueues a drain; a newer call for the same scope and trigger cancels the pending one. */
        fun schedule(context: Context, trigger: Trigger = Trigger.CHANGE) {
            // Without an account or a key for it, nothing is scheduled.
            val accountScope = NotesRepository.account(context) ?: return
            val scopeKey = accountScope.key() ?: return
            val application = context.applicationContext
            // Started lazily so the job is already in debounced, and the job it replaces is
            // cancelled, before its delay begins.
            val worker = scheduler.launch(
                BackgroundWork.handler(application, "notes-sync") { syncFailed() },
                start = CoroutineStart.LAZY,
            ) {
                try {
                    // Example: CHANGE calls at 0 and 200 ms cancel the first job during its delay,
                    // so a single enqueue happens at 500 ms.
                    delay(trigger.delayMillis)
                    enqueue(application, scopeKey, IMMEDIATE_MILLIS, wake = trigger == Trigger.NETWORK)
                } catch (error: CancellationException) {
                    // Rethrown so that a debounce cancellation is not logged as a failure.
                    throw error
                } catch (error: Exception) {
                    Log.e("NotesSync", "Cannot schedule preserved outbox", error)
                }
            }
            // The key joins scope and trigger, so an EDIT never cancels a pending NETWORK job for
            // the same account. Finished jobs stay in the map until a later call replaces them.
            debounced.put("$scopeKey:${trigger.name}", worker)?.cancel()
            worker.start()
        }

        /** Schedules a note and task drain whenever a default network becomes available. */
        fun watchNetwork(context: Context) {
            // Register only once per process; the callback is never unregistered.
            if (!watching.compareAndSet(false, true)) return
            val application = context.applicationContext
            try {
                val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
                connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    // Runs on each new default network, including the one already connected when
                    // the callback is registered.
                    override fun onAvailable(network: Network) {
                        schedule(application, trigger = Trigger.NETWORK)
                        // Pending tasks are drained on the same network event.
                        TasksSyncWorker.schedule(application)
                    }
                })
            } catch (error: Exception) {
                // Allow a later call to try registering again.
                watching.set(false)
                Log.e("NotesSync", "Cannot observe connectivity, the outbox waits for other triggers", error)
            }
        }

        /**
         * A delayed retry has its own unique work, so replacing it never cancels an immediate drain.
         */
        fun uniqueName(scope: String, delayed: Boolean = false): String {
            // Example: scope "abc" gives "notes-abc", or "notes-abc-retry" when delayed.
            val suffix = if (delayed) "-retry" else ""
            return "notes-$scope$suffix"
        }

        /**
         * A positive delay means a follow-up for a due record. Zero means a drain from a trigger.
         */
        private fun enqueue(context: Context, scopeKey: String, delayMillis: Long, wake: Boolean = false) {
            val request = OneTimeWorkRequestBuilder<NotesSyncWorker>()
                // Bound to one account scope; the worker skips it after an account change.
                .setInputData(workDataOf(KEY_SCOPE to scopeKey, KEY_WAKE to wake))
                // WorkManager defers this until the device has network, then keeps retrying with backoff.
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            val workManager = WorkManager.getInstance(context)
            // Delayed requests REPLACE any earlier retry, so only the newest due time is kept.
            // Immediate requests use APPEND_OR_REPLACE, so a drain already running is followed by
            // another instead of being cancelled. A failed or cancelled chain is replaced.
            if (delayMillis > 0) {
                workManager.enqueueUniqueWork(uniqueName(scopeKey, delayed = true), ExistingWorkPolicy.REPLACE, request)
            } else {
                workManager.enqueueUniqueWork(uniqueName(scopeKey), ExistingWorkPolicy.APPEND_OR_REPLACE, request)
            }
        }
    }
}

/** User-facing notice text for a failed note sync. */
private fun syncFailed(): String = tr(
    "Tus notas no se sincronizaron. Siguen guardadas en el teléfono.",
    "Your notes did not sync. They are still saved on this phone.",
)
