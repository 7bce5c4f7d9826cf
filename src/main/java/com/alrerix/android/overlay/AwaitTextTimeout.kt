/*
 * Turns a take that is still in PROCESSING with no result, once its wait expires, into an ERROR
 * entry offering RETRY.
 */
package com.alrerix.android.overlay

import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog

// Si la toma sigue procesándose y nunca llega texto, el audio ya se guardó:
// se le MUESTRA al usuario con "Reintentar" en vez de quedarse girando y tragándose su toma.
internal suspend fun CompanionRuntime.awaitTextTimeout(sessionId: String) {
    // Drops the deadline first, so it is gone even on the early return.
    deadlines.remove(sessionId)
    // Returns early when the process is missing, is past PROCESSING, or already has a result.
    val pending = process(sessionId)
        ?.takeIf { it.stage == CompanionStage.PROCESSING && it.result == null }
        ?: return
    TechLog.init(context)
    TechLog.w("dictlat", "toma sin texto tras 30000ms, audio guardado")
    // Marks the session overdue before the ERROR copy is recorded.
    overdue += sessionId
    record(
        pending.copy(
            stage = CompanionStage.ERROR,
            message = context.getString(R.string.companion_slow_saved),
            action = CompanionAction.RETRY,
        ),
    )
}
