/*
 * Waits up to one minute for the session to count as sealed, then cancels it on behalf of the
 * owner; a timeout or any other failure is only logged.
 */
package com.alrerix.android.capture

import com.alrerix.android.diagnostics.TechLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class CancelWhenSealedTask(private val store: CaptureStore, private val id: String, private val owner: String) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // On timeout, withTimeout throws TimeoutCancellationException, which is an Exception,
            // so the catch below absorbs it and store.cancel is skipped.
            withTimeout(60_000) { CancelSessionFirst(store, id).invoke(scope) }
            store.cancel(id, owner = owner)
        } catch (error: Exception) {
            TechLog.e("capture", "Cancel applied late failed", error)
        }
    }
}
