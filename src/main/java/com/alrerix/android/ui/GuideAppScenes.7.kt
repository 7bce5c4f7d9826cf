/*
 * Renders two guide scene pieces: a stage of approval cards built from (action, title) pairs, and
 * a pill-shaped ask button. StageApprovals wraps the pairs in a JSON envelope held by an
 * AssistantState and hands it to ApprovalSurface. It records each card's answer in a map keyed by
 * call id, and once every call is answered it either passes the step through practice or calls
 * onDismiss. AskPill is stateless; the caller's active flag drives its cue.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/** Approval cards for the given calls. The step passes once every card is approved; any rejection refuses it. */
@Composable
private fun StageApprovals(
    calls: List<Pair<String, String>>,
    index: Int,
    practice: Practice,
    onDismiss: () -> Unit
) {
    // Rebuilt only when the action list changes.
    val state = remember(calls) {
        // Each pair becomes a call with id c0, c1, and so on, with its action and title serialized
        // as a JSON string under function.arguments. For two pairs the ids are c0 and c1.
        val items = calls.mapIndexed { i, (action, title) ->
            JSONObject().put("id", "c$i").put(
                "function",
                JSONObject().put(
                    "arguments",
                    JSONObject().put("action", action).put("title", title).toString()
                )
            )
        }
        AssistantState().also { it.envelope = JSONObject().put("calls", JSONArray(items)) }
    }
    // Answer per call id: true means approved.
    val answers = remember(calls) { mutableStateMapOf<String, Boolean>() }
    Box(
        modifier = Modifier
            .cue(practice.on(index), Radius.card)
            .testTag("guide-approvals"),
        contentAlignment = Alignment.TopStart
    ) {
        ApprovalSurface(state) { action, id ->
            when (action) {
                A.Yes, A.No -> {
                    answers[id] = action == A.Yes
                    // Prune by id only: indices shift as cards disappear.
                    val stored = state.envelope.getJSONArray("calls")
                    val kept = (0 until stored.length())
                        .map { stored.getJSONObject(it) }
                        .filter { it.getString("id") != id }
                    state.envelope = JSONObject().put("calls", JSONArray(kept))
                    // Completion is judged by answer count, not by the envelope emptying. With
                    // three calls, two approvals and one rejection fill the map and lead to
                    // onDismiss. Answering the same id again overwrites its entry rather than
                    // adding one.
                    if (answers.size == calls.size) {
                        if (answers.values.all { it }) practice.pass(index) else onDismiss()
                    }
                }
                // The bulk actions settle the step at once and leave answers untouched.
                A.AcceptAll -> practice.pass(index)
                A.RejectAll -> onDismiss()
            }
        }
    }
}

@Composable
private fun AskPill(active: Boolean, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    // The outer 12dp padding comes before clickable, so taps register only inside the bordered
    // pill.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .cue(active, Radius.pill)
            .clip(Radius.pill)
            .background(p.raised)
            .border(1.dp, p.edge, Radius.pill)
            .clickable(onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp)
            .testTag("guide-ask"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Symbol("auto_awesome", 20, p.ai)
        NText(
            et("Pregúntale a tu IA", "Ask your AI"),
            14, p.sec
        )
    }
}
