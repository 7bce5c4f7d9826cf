/*
 * Renders one row of an assistant conversation list by index, as an object that a lazy list's item
 * content calls for each item. User rows become a right-aligned bubble, or a queued form while
 * their operation waits behind an active turn. Assistant rows stack, in order, an activity chip
 * built from the turn's receipts, the selectable message body, bare links found in the text, app
 * action rows and a bar of message actions. Click handlers are wrapped in remember, so each keeps
 * one instance until its keys change.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.alrerix.android.assistant.AssistantContext
import com.alrerix.android.assistant.AssistantDisplayMessage
import com.alrerix.android.assistant.AssistantOperation
import com.alrerix.android.assistant.AssistantRepository

import kotlin.text.Regex

import org.json.JSONArray

/**
 * Draws the lazy item at an index when invoked from item content; the lazy scope arrives as
 * invoke's first parameter.
 */
internal class AssistantSurfaceItemContent(
    private val items: List<ConversationRow>,
    private val ops: List<AssistantOperation>,
    private val palette: NotesPalette,
    private val messages: List<ConversationRow>,
    private val noteThread: Boolean,
    private val meetingThread: Boolean,
    private val state: AssistantState,
    private val running: Boolean,
    private val action: (A, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws. The same row supplies the
        // message and the chip and actions flags read below.
        val row = items[index]
        val message = row.message
        if (message.row.role == "user") {
            // A user message counts as queued while its operation is pending and another turn is in flight.
            val pending = ops.firstOrNull {
                it.id == message.row.operationId && it.state == "pending"
            } != null
            // This local value is computed from ops and hides the constructor's running flag only
            // inside this branch. The assistant branch below still reads the constructor value.
            val running = ops.any {
                it.kind == "turn" &&
                    it.state in setOf(
                        "sending",
                        "waiting",
                    )
            }
            // Both conditions must hold. A pending operation with no turn in sending or waiting
            // shows as a normal bubble.
            val queued = pending && running
            // Aligning to the end puts user messages on the right. The bubble shape's bottom-end
            // corner is 4dp while the other three use Corner.panel.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                if (queued) QueuedMessage(message.text) else
                    NText(
                        message.text,
                        15,
                        modifier = Modifier
                            .widthIn(max = 310.dp)
                            .background(
                                palette.surface,
                                RoundedCornerShape(Corner.panel, Corner.panel, 4.dp, Corner.panel),
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        lineHeight = 21.75f,
                    )
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Receipts are looked up by the message's operationId, and the chip's label and
                // quiet flag both come from this one list.
                val receipts = turnReceipts(messages, message.row.operationId)
                // The chip is drawn only for rows flagged chip that have either text or receipts.
                // A chip row with blank text and no receipts shows nothing here.
                if (row.chip && (message.text.isNotBlank() || receipts.isNotEmpty())) {
                    val copy = activityLabel(receipts, noteThread, meetingThread)
                    // The receipts are wrapped in a JSONArray and checked against
                    // AssistantRepository.WRITES. The result becomes the chip's quiet argument.
                    val quiet = AssistantContext.changedNothing(
                        JSONArray(receipts),
                        AssistantRepository.WRITES,
                    )
                    val toggle = remember(state, message) { ActivityChipAction(state, message) }
                    ActivityChip(copy, quiet, toggle)
                }
                if (message.text.isNotBlank()) SelectionContainer {
                    AssistantMessageText(message, palette, action)
                }
                // Link targets already written as markdown links are not listed again.
                val markdown = Regex("""\]\(([^)\s]+)\)""")
                    .findAll(message.text)
                    .map { it.groupValues[1] }
                    .toSet()
                val links = Regex("""(?:https?://|alrerix://ref/v1/(?:note|folder)/)[^\s)<>]+""")
                    .findAll(message.text)
                    .map { it.value }
                    .filter { it !in markdown }
                    .distinct()
                    .toList()
                // Each link gets a row at least 48dp tall, and its handler is kept per action and
                // url.
                links.forEach { url ->
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clickable(onClick = remember(action, url) { OpenUrlAction(action, url) }),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // App references show a fixed label instead of the raw address. Web links
                        // show the URL on one line.
                        NText(
                            if (url.startsWith("alrerix:")) a(AssistantLabel.OpenLink) else url,
                            13,
                            color = palette.primary,
                            lines = 1,
                        )
                    }
                }
                // The && binds first, so app actions show for rows flagged actions, or for chip
                // rows whose text is blank.
                if (row.actions || row.chip && message.text.isBlank()) {
                    AppActionRows(
                        actions = turnAppActions(messages, message.row.operationId),
                        enabled = !running,
                        openApp = remember(action) { AppActionItemAction(action) },
                    )
                }
                if (row.actions) Row(
                    modifier = Modifier.testTag("assistant-message-actions"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair joins an icon name to a label. The label gives the button's spoken
                    // name and is also passed to MessageActionClick, so one handler class serves
                    // all four buttons.
                    listOf(
                        "content_copy" to AssistantLabel.Copy,
                        "format_quote" to AssistantLabel.Cite,
                        "volume_up" to AssistantLabel.Speak,
                        "refresh" to AssistantLabel.Regenerate,
                    ).forEach { (icon, label) ->
                        val named = a(label)
                        val click = remember(state, message, action, label) {
                            LabelAction(state, message, action, label)
                        }
                        TouchIcon(
                            icon,
                            named,
                            size = 17,
                            touch = 48,
                            onClick = click,
                        )
                    }
                    val more = a(AssistantLabel.Message)
                    // The overflow handler takes no action callback or label, so it is keyed only
                    // on state and message.
                    val click = remember(state, message) { MoreActionClick(state, message) }
                    TouchIcon(
                        "more_horiz",
                        more,
                        size = 17,
                        touch = 48,
                        onClick = click,
                    )
                }
            }
        }
    }
}
