/*
 * Keeps a stored capture session, or queues it for retranscription, once the caller's ownership
 * has been checked.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.work.RetranscribeWorker

suspend fun applyCaptureAction(
    model: AppViewModel,
    owner: String,
    runtime: CaptureRuntime,
    id: String,
    keep: Boolean,
): Any? {
    // Both the device's current capture owner and the session's recorded owner must equal owner,
    // or require throws before anything changes.
    require(CaptureRuntime.owner(model.ctx) == owner && runtime.store.get(id).owner == owner)
    return if (keep) runtime.store.keep(id) else {
        RetranscribeWorker.enqueueSession(model.ctx, id)
        Unit
    }
}
