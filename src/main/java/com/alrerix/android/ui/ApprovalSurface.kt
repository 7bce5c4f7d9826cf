/*
 * Draws the assistant's pending tool calls as approval cards. The calls come from the "calls"
 * array of the state's envelope, each with an id and its action and title serialized under
 * function.arguments. Every card answers through onAction with Yes or No and its call id; with more
 * than one call, AcceptAll and RejectAll settle them all at once (their id is empty). The surface
 * keeps no state of its own: a caller that prunes answered calls from the envelope sees the card
 * disappear on the next composition.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Approval cards for the calls in [state]'s envelope; answers go to [onAction] as (label, call id). */
@Composable
fun ApprovalSurface(state: AssistantState, onAction: (AssistantLabel, String) -> Unit) {
    val p = LocalNotesPalette.current
    val stored = state.envelope.optJSONArray("calls")
    val calls = (0 until (stored?.length() ?: 0)).map { stored!!.getJSONObject(it) }
    Column(
        Modifier.fillMaxWidth().testTag("approval-surface"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        NText(stringResource(AssistantLabel.Approvals.res), 12, color = p.ter, weight = FontWeight.Medium)
        for (call in calls) {
            val id = call.optString("id")
            // Arguments travel as a JSON string; unreadable arguments leave the card without text.
            val args = runCatching {
                JSONObject(call.optJSONObject("function")?.optString("arguments").orEmpty())
            }.getOrNull()
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(Radius.control)
                    .background(p.raised)
                    .border(1.dp, p.edge, Radius.control)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .testTag("approval-$id"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                NText(args?.optString("title").orEmpty(), 14, weight = FontWeight.SemiBold)
                NText(args?.optString("action").orEmpty(), 12, color = p.ter)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SecondaryButton(stringResource(AssistantLabel.No.res)) { onAction(AssistantLabel.No, id) }
                    PrimaryButton(stringResource(AssistantLabel.Yes.res)) { onAction(AssistantLabel.Yes, id) }
                }
            }
        }
        if (calls.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                SecondaryButton(stringResource(AssistantLabel.RejectAll.res)) { onAction(AssistantLabel.RejectAll, "") }
                PrimaryButton(stringResource(AssistantLabel.AcceptAll.res)) { onAction(AssistantLabel.AcceptAll, "") }
            }
        }
    }
}
