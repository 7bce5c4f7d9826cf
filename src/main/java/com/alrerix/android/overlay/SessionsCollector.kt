/*
 * Turns each emitted list of capture sessions into one job on the runtime's shared queue.
 */
package com.alrerix.android.overlay

import com.alrerix.android.capture.CaptureSession
import kotlinx.coroutines.flow.FlowCollector

// Estado del companion en una pista ORDENADA: cada actualización entra a la cola determinista.
internal class SessionsCollector(private val runtime: CompanionRuntime) : FlowCollector<List<CaptureSession>> {
    override suspend fun emit(value: List<CaptureSession>) {
        runtime.queue.submit {
            // Refresh and reconcile run inside the same queued job, always in this order, for
            // every emitted list.
            runtime.refreshOwnerNow()
            runtime.reconcile(value)
        }
    }
}
