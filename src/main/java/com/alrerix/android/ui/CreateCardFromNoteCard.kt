/*
 * Builds a card payload from the flow's stored JSON and the source note, then creates the card in
 * the flows store and returns what the store returns.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.local.NoteRow
import org.json.JSONObject

internal fun AppViewModel.createCardFromNoteCard(flowId: String, name: String, source: NoteRow?): String {
    val session = FlowsRepository.session(ctx)
    // A flow id with no stored row fails with flow_unavailable.
    val flowEntity = session.store.dao.row("flow", flowId) ?: throw IllegalArgumentException("flow_unavailable")
    val flow = JSONObject(flowEntity.json)
    // Fall back to the source note's title, then to the localized "Untitled" label.
    val cardName = name.trim().ifEmpty { source?.title ?: "" }
        .trim().takeIf { it.isNotEmpty() && it != "Untitled" }
        ?: ctx.getString(L.Untitled.res)
    val payload = org.json.JSONObject()
        .put("name", cardName)
        .put("flowId", flowId)
    val stages = flow.optJSONArray("stages")
    // Only the first stage is used, and only when its id is non-empty.
    stages?.optJSONObject(0)?.optString("id")?.takeIf { it.isNotEmpty() }
        ?.let { payload.put("stage", it) }
    // Only a source note with a remote id is linked.
    source?.remoteId?.let { payload.put("sourceNoteId", it) }
    return session.store.create("card", payload)
}
