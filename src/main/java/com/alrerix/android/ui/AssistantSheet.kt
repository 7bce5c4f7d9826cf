/*
 * The assistant chat as a sheet: it opens the chat for a note, for the whole library or for a
 * meeting through the assistant view model and shows it with the assistant screen's parts: the
 * chat history (AssistantHistoryItem), the conversation rows with their tool receipts and app
 * actions (AssistantSurfaceItemContent), the approval cards of a waiting turn (ApprovalSurface),
 * the quick asks of an empty chat (QuickAsk, meetingAsks) and a composer with dictation.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrerix.android.R
import org.json.JSONObject

/**
 * The chat about note [noteId] (null for the whole library or a meeting), titled [title] over
 * [subtitle]. [query] fills the first message; [thread] opens that chat instead; [meetingChat]
 * ties the chat to a meeting, and [onOpenNote] opens a note the chat points to. [model] reports
 * errors to the app.
 */
@Composable
fun AssistantSheet(
    noteId: String?,
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    model: AppViewModel? = null,
    query: String? = null,
    meetingChat: MeetingChat? = null,
    onOpenNote: (String) -> Unit = {},
    thread: String? = null,
) {
    val palette = LocalNotesPalette.current
    val context = LocalContext.current
    val assistant: AssistantViewModel = viewModel()
    val state = remember(noteId, meetingChat?.key, thread) { AssistantState().apply { draft = query.orEmpty() } }
    LaunchedEffect(noteId, meetingChat?.key, thread) {
        assistant.open(noteId, title, thread = thread, meeting = meetingChat?.key)
    }
    LaunchedEffect(assistant.error) { assistant.error?.let { model?.setError(it) } }
    val send = { text: String ->
        assistant.send(text, title, "", "", noteId = noteId, meeting = meetingChat?.now?.invoke())
        assistant.draft("")
        state.draft = ""
    }
    // A turn waiting for decisions shows its calls as approval cards.
    val waiting = assistant.operations.firstOrNull { it.kind == "turn" && it.state == "waiting" }
    LaunchedEffect(waiting?.id, waiting?.resultRef) {
        if (waiting == null) state.envelope = JSONObject() else assistant.envelope(waiting) { state.envelope = it }
    }
    val action: (A, String) -> Unit = { label, value ->
        when (label) {
            A.OpenLink -> assistant.openReference(value) { kind, id -> if (kind == "note") onOpenNote(id) }
            A.Copy -> assistant.messages.firstOrNull { it.row.id == state.messageId }?.let { copyText(context, it.text) }
            else -> Unit
        }
    }
    HalfSheet(title = title, onDismiss = onDismiss, subtitle = subtitle.ifBlank { null }, fill = true, trailing = {
        TouchIcon("add_comment", a(A.New), onClick = { assistant.open(noteId, title, force = true, meeting = meetingChat?.key); state.page = AssistantPage.Chat })
        TouchIcon("history", a(A.History), modifier = Modifier.testTag("assistant-history"), onClick = {
            state.page = if (state.page == AssistantPage.History) AssistantPage.Chat else AssistantPage.History
        })
    }) {
        meetingChat?.status?.invoke()
        meetingChat?.problem?.invoke()
        if (state.page == AssistantPage.History) {
            val threads = assistant.snapshot.threads.filter { !it.archived }
            val counts = assistant.snapshot.messages.filter { it.row.role == "user" }.groupingBy { it.row.threadId }.eachCount()
            val history = AssistantHistoryItem(threads, counts, 1, stringResource(R.string.assistant_new), threads, state, palette,
                { s, thread -> assistant.select(thread.id); s.page = AssistantPage.Chat }, { null })
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) { items(threads.size) { with(history) { item(it) } } }
            return@HalfSheet
        }
        val messages = assistant.messages
        // A reply's first row carries the activity chip of its turn and its last row the actions.
        val rows = messages.mapIndexed { index, message ->
            val reply = message.row.role != "user"
            ConversationRow(message, reply && messages.getOrNull(index - 1)?.row?.operationId != message.row.operationId,
                reply && messages.getOrNull(index + 1)?.row?.operationId != message.row.operationId)
        }
        val running = assistant.operations.any { it.kind == "turn" && it.state in setOf("sending", "waiting") }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp).testTag("assistant-messages")) {
            val content = AssistantSurfaceItemContent(rows, assistant.operations, palette, rows, noteId != null, meetingChat != null, state, running, action)
            items(rows.size, key = { rows[it].message.row.id }) { content(this, it) }
        }
        if (waiting != null && state.envelope.has("calls")) ApprovalSurface(state) { label, call ->
            assistant.approve(waiting.id, call.ifEmpty { null }, label == A.Yes || label == A.AcceptAll)
        }
        if (messages.isEmpty()) {
            val asks = if (meetingChat != null) meetingAsks().map { it.label to it.prompt } else
                QuickAsk.of(noteId != null, true, false).map { stringResource(it.label) to stringResource(it.prompt) }
            asks.forEach { (label, prompt) -> SecondaryButton(label, null, { send(prompt) }, Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            LibraryInput(
                value = state.draft,
                onValueChange = {
                    state.draft = it
                    assistant.draft(it)
                },
                modifier = Modifier.weight(1f),
                placeholder = et("Pregunta", "Ask"),
            )
            AssistantDictateButton(state.draft, { state.draft = it }) { icon, name, _, onClick -> TouchIcon(icon, name, onClick = onClick) }
            TouchIcon("send", a(A.Send), modifier = Modifier.testTag("assistant-send"), color = palette.primary,
                enabled = state.draft.isNotBlank(), onClick = { send(state.draft) })
        }
    }
}
