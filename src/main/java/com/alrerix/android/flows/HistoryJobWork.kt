/*
 * Builds a flow's history CSV on the IO dispatcher and exports it; I/O errors mark the model
 * offline, and other errors go to fail.
 */
package com.alrerix.android.flows

import android.util.Log
import com.alrerix.android.net.NotesRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun historyJobWork(
    export: ((String) -> Unit)?,
    model: FlowsViewModel,
    session: FlowsRepository.Session,
    flow: FlowRecord
) {
    try {
        val csv = withContext(Dispatchers.IO) {
            historyCsvWork(session, export, flow)
        }
        // Exports only while the current account still matches the store scope, so a result for a
        // switched account is dropped.
        if (export != null && NotesRepository.account(model.ctx) == session.store.scope) {
            export(csv)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        Log.w("Flows", "Flow history waits for the network", e)
        model.offline = true
        model.publish()
    } catch (e: Exception) {
        model.fail(e)
    }
}
