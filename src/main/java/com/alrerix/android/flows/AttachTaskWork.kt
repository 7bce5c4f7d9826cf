/*
 * Attaches a task to a flow card: resolves the task's remote id on the IO dispatcher, then sends
 * one attach command through the view model.
 */
package com.alrerix.android.flows

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun attachTaskWork(
    waiting: () -> Unit,
    model: FlowsViewModel,
    card: FlowRecord,
    taskId: String
) {
    try {
        val remoteTaskID = withContext(Dispatchers.IO) {
            attachTaskRemote(model, taskId)
        }
        // Without a remote id nothing is sent, and the waiting callback runs instead.
        if (remoteTaskID == null) {
            waiting()
            return
        }
        val leadRef = card.id
        model.command(
            "task",
            remoteTaskID,
            "crm:attachTaskToLead",
            JSONObject().put("taskId", remoteTaskID).put("leadId", leadRef),
            null
        )
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a failure.
        throw e
    } catch (e: Exception) {
        model.fail(e)
    }
}
