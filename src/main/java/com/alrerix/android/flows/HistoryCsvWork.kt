/*
 * Loads a flow's history under the network lock, then builds CSV from the stored events of its
 * leads, newest first, with each lead's name.
 */
package com.alrerix.android.flows

suspend fun historyCsvWork(
    session: FlowsRepository.Session,
    export: ((String) -> Unit)?,
    flow: FlowRecord
): String {
    synchronized(session.networkLock) { session.sync.loadHistory(flow.id) }
    // With no export target the history still loads, but no CSV is built.
    if (export == null) return ""
    // Each lead is reachable by its local id and, when synced, by its remote id.
    val leads = session.store.dao.children("card", listOfNotNull(flow.id, flow.text("_id")))
        .flatMap {
            val name = FlowRecord(it.id, it.type, it.json).name
            // A lead with id a and remote id r gives keys a and r, both mapped to its name.
            listOfNotNull(it.id to name, it.remoteId?.let { remote -> remote to name })
        }
        .toMap()
    val events = session.store.dao
        .children("event", leads.keys.toList())
        .map { FlowRecord(it.id, it.type, it.json) }
        .sortedByDescending { it.timestamp("createdAt") }
    return FlowCsv.exportHistory(events, leads)
}
