/*
 * Runs suspend actions one by one. submit enqueues each action, a single coroutine in the given
 * scope executes them, and each caller gets a Deferred that completes when its action finishes or
 * fails.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class CompanionTaskQueue(scope: CoroutineScope, onError: (Exception) -> Unit) {
    private val tasks = Channel<Task>(Channel.UNLIMITED)
    init {
        // Runs submitted tasks one at a time, in submission order
        scope.launch {
            for (task in tasks) {
                // A failing action is reported both to onError and to its own Deferred, and the
                // loop moves on to the next task.
                try { task.action(); task.completion.complete(Unit) }
                catch (error: Exception) { onError(error); task.completion.completeExceptionally(error) }
            }
        }
    }
    fun submit(action: suspend () -> Unit): Deferred<Unit> {
        val task = Task(action, CompletableDeferred())
        // With an unlimited channel, trySend fails only if the channel is closed, which check
        // turns into IllegalStateException.
        check(tasks.trySend(task).isSuccess)
        return task.completion
    }
    private class Task(val action: suspend () -> Unit, val completion: CompletableDeferred<Unit>)
}
