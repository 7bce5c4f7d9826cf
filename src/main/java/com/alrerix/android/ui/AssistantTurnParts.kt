/*
 * The pieces an assistant reply row is built from: the tool receipts of its turn (the "results"
 * each message of that operation keeps in its metadata), the activity chip that sums them up, the
 * app-action buttons the model offered, a user message still queued behind a running turn, and the
 * clicks that open the activity or message page for a reply.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.assistant.AssistantAppActions
import com.alrerix.android.assistant.AssistantDisplayMessage
import com.alrerix.android.assistant.AssistantRepository
import org.json.JSONObject

/**
 * The tool receipts of turn [operationId]: the stored "results" of every message of that turn, in
 * message order. A message without results adds none.
 */
fun turnReceipts(messages: List<ConversationRow>, operationId: String): List<JSONObject> =
    messages.filter { it.message.row.operationId == operationId }.flatMap { row ->
        val results = JSONObject(row.message.row.metadata).optJSONArray("results")
        (0 until (results?.length() ?: 0)).mapNotNull { results?.optJSONObject(it) }
    }

/** The app-action buttons turn [operationId] offered, rebuilt from its receipts. */
fun turnAppActions(messages: List<ConversationRow>, operationId: String): List<AssistantAppActions.Item> =
    AssistantAppActions.fromReceipts(turnReceipts(messages, operationId))

/**
 * What the activity chip says about a turn: how many lookups and changes its receipts hold, or,
 * with no receipts, what the assistant read (the note of a note chat, the meeting of a meeting chat).
 */
@Composable
fun activityLabel(receipts: List<JSONObject>, noteThread: Boolean, meetingThread: Boolean): String {
    val writes = receipts.count { it.optString("action") in AssistantRepository.WRITES }
    val reads = receipts.size - writes
    return when {
        receipts.isEmpty() && meetingThread -> et("Leyó la reunión", "Read the meeting")
        receipts.isEmpty() && noteThread -> et("Leyó la nota", "Read the note")
        receipts.isEmpty() -> a(A.Activity)
        writes == 0 -> et("{0} consultas", "{0} lookups", reads)
        else -> et("{0} consultas · {1} cambios", "{0} lookups · {1} changes", reads, writes)
    }
}

/**
 * The chip above a reply that opens its activity; [quiet] (the turn tried writes and changed
 * nothing) draws it in the tertiary colour.
 */
@Composable
fun ActivityChip(label: String, quiet: Boolean, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    Row(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .clip(Radius.control)
            .background(p.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("assistant-activity-chip"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(if (quiet) "do_not_disturb_on" else "bolt", 16, if (quiet) p.ter else p.primary)
        NText(label, 13, color = if (quiet) p.ter else p.sec, maxLines = 1)
    }
}

/** Opens the activity page for [message], or goes back to the chat when it already shows it. */
internal class ActivityChipAction(
    private val state: AssistantState,
    private val message: AssistantDisplayMessage,
) : () -> Unit {
    override fun invoke() {
        if (state.page == AssistantPage.Activity && state.messageId == message.row.id) {
            state.page = AssistantPage.Chat
        } else {
            state.messageId = message.row.id
            state.page = AssistantPage.Activity
        }
    }
}

/** Opens the message page (the overflow actions) for [message]. */
internal class MoreActionClick(
    private val state: AssistantState,
    private val message: AssistantDisplayMessage,
) : () -> Unit {
    override fun invoke() {
        state.messageId = message.row.id
        state.page = AssistantPage.Message
    }
}

/** A user message waiting behind the running turn: dimmed, with the queued label under it. */
@Composable
fun QueuedMessage(text: String) {
    val p = LocalNotesPalette.current
    Column(
        modifier = Modifier
            .widthIn(max = 310.dp)
            .background(p.surface.copy(alpha = 0.5f), RoundedCornerShape(Corner.panel, Corner.panel, 4.dp, Corner.panel))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("assistant-queued"),
        horizontalAlignment = Alignment.End,
    ) {
        NText(text, 15, color = p.sec, lineHeight = 21.75f)
        NText(a(A.Queued), 12, color = p.ter, maxLines = 1)
    }
}

/**
 * One button per offered app action; [openApp] receives the chosen item. While a turn runs
 * ([enabled] false) the buttons are shown but do nothing.
 */
@Composable
fun AppActionRows(
    actions: List<AssistantAppActions.Item>,
    enabled: Boolean,
    openApp: (AssistantAppActions.Item) -> Unit,
) {
    if (actions.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.testTag("assistant-app-actions")) {
        actions.forEach { item ->
            val (label, icon) = when (item) {
                AssistantAppActions.Item.TranscribeFile -> a(A.Transcribe) to "upload_file"
                is AssistantAppActions.Item.RetryProcess -> item.label.ifBlank { a(A.Retry) } to "refresh"
                is AssistantAppActions.Item.Feedback -> a(A.Report) to "feedback"
            }
            SecondaryButton(label, icon, onClick = { openApp(item) }, enabled = enabled)
        }
    }
}
