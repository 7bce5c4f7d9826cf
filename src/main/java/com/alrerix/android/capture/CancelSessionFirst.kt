/*
 * Suspends until the store's sessions flow emits a list that CancelSessionLookup accepts for this
 * id, then returns that list.
 */
package com.alrerix.android.capture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class CancelSessionFirst(private val store: CaptureStore, private val id: String) {
    suspend operator fun invoke(scope: CoroutineScope): List<CaptureSession> =
        store.sessions.first { CancelSessionLookup(id).invoke(it) }
}
