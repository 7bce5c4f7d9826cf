/*
 * Runs background sync of the signed-in account's tasks through WorkManager and schedules those
 * runs. schedule reads the current account key, can debounce per key on a shared coroutine scope,
 * and then enqueues a unique request that carries the key and needs a network connection. doWork
 * drops the run if that key no longer matches the signed-in account. Under the session's network
 * lock, doWork wakes offline note state, drains the outbox (rescheduling itself for the next due
 * item) and refreshes from the remote. It then hands off to notes sync and reminder
 * reconciliation. Any failure leaves tasks stored locally, records an error code and asks
 * WorkManager to retry.
 */
package com.alrerix.android.work

import android.content.Context
import android.util.Log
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
import com.alrerix.android.local.AccountTasksRemote
import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.local.NotesSynchronizer
import com.alrerix.android.local.TasksSynchronizer
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TasksSyncWorker(
  context: Context,
  params: WorkerParameters,
) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    // While safe mode holds, the run is deferred with retry rather than dropped, so queued changes
    // still sync later.
    if (SafeMode.holding) return@withContext Result.retry()
    val owner = NotesRepository.account(applicationContext)
      ?: return@withContext Result.success()
    // Work enqueued for an account that is no longer signed in ends as success, so it is neither
    // run against the new owner nor retried.
    if (inputData.getString(KEY_SCOPE) != owner.key()) return@withContext Result.success()
    val session = NotesRepository.session(applicationContext)
    val tasks = LocalTasksStore(session.store)
    try {
      session.networkLock.withLock {
        val synchronizer = TasksSynchronizer(
          store = tasks,
          remote = AccountTasksRemote(applicationContext, session.owner),
          active = { NotesRepository.account(applicationContext) == owner },
        )
        tasks.notes.wakeOffline()
        // A non-null result is the next due time in epoch milliseconds, and the delay is clamped
        // to at least one second: a due time 500 ms in the past schedules a run 1000 ms out.
        synchronizer.drain()?.let { nextDue ->
          schedule(applicationContext, (nextDue - System.currentTimeMillis()).coerceAtLeast(1000L))
        }
        synchronizer.refresh()
      }
      // Runs only after the lock is released and only if drain and refresh did not throw.
      NotesSyncWorker.schedule(applicationContext)
      TaskReminders.reconcile(applicationContext, tasks)
      Result.success()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      Log.e("TasksSync", "Tasks remain in local storage", error)
      // Expected waiting states raise no notice.
      if (NotesSynchronizer.errorCode(error) !in setOf("offline", "retry_wait", "auth_required")) {
        Notices.background(applicationContext, "tasks-sync", tasksSyncFailed(), error)
      }
      // The error code is recorded for every failure, including the waiting states that raise no
      // notice.
      tasks.notes.recordState("tasksError", NotesSynchronizer.errorCode(error))
      Result.retry()
    }
  }

  companion object {
    private const val KEY_SCOPE = "scope"
    private val scheduler = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val debounced = ConcurrentHashMap<String, Job>()

    fun schedule(context: Context, delayMillis: Long = 0L, debounceMillis: Long = 0L) {
      val scope = NotesRepository.account(context)?.key() ?: return
      val application = context.applicationContext
      if (debounceMillis <= 0L) {
        enqueue(application, scope, delayMillis)
        return
      }
      // LAZY start keeps the job idle until the previous job for this scope has been swapped out
      // of debounced and cancelled, so only the latest call per scope survives the wait.
      val job = scheduler.launch(
        context = BackgroundWork.handler(application, "tasks-sync") { tasksSyncFailed() },
        start = CoroutineStart.LAZY,
      ) {
        try {
          delay(debounceMillis)
          enqueue(application, scope, delayMillis)
        } catch (e: CancellationException) {
          // Cancellation by a newer schedule call is rethrown instead of being logged as a
          // failure.
          throw e
        } catch (e: Exception) {
          Log.e("TasksSync", "Cannot schedule preserved task outbox", e)
        }
      }
      debounced.put(scope, job)?.cancel()
      job.start()
    }

    private fun enqueue(
      context: Context,
      scope: String,
      initialDelay: Long,
    ) {
      // Delayed requests use a separate -retry name with REPLACE, so only the latest due time is
      // kept; immediate ones chain with APPEND_OR_REPLACE behind any run under the base name.
      WorkManager.getInstance(context).enqueueUniqueWork(
        "tasks-$scope${if (initialDelay > 0) "-retry" else ""}",
        if (initialDelay > 0) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE,
        OneTimeWorkRequestBuilder<TasksSyncWorker>()
          .setInputData(workDataOf(KEY_SCOPE to scope))
          .setConstraints(
            Constraints.Builder()
              .setRequiredNetworkType(NetworkType.CONNECTED)
              .build(),
          )
          .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
          .build(),
      )
    }
  }
}
