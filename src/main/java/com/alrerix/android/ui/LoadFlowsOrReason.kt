/*
 * Turns a load failure into a trash view that shows its reason.
 */
package com.alrerix.android.ui

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

/** Builds the trash view carrying the failure reason; if that fails too, an otherwise
 *  empty view still carries the reason. */
internal suspend fun loadFlowsOrReason(context: Context, cause: Exception): FlowTrash {
    // The caller hands over whatever the load threw, a cancellation too, which must go on.
    if (cause is CancellationException) throw cause
    return try {
        flowsView(context, failed = reason(cause))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The fallback's own exception is dropped; only the original cause is reported.
        FlowTrash(failed = reason(cause))
    }
}
