/*
 * The assistant chat as a sheet: it opens the chat for a note, for the whole library or for a
 * meeting through the assistant view model, lists the chat's messages and sends what is typed.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The chat about note [noteId] (null for the whole library or a meeting), titled [title] over
 * [subtitle]. [query] fills the first message; [meetingChat] ties the chat to a meeting, and
 * [onOpenNote] opens a note the chat points to. [model] reports errors to the app.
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
) {
    val palette = LocalNotesPalette.current
    val assistant: AssistantViewModel = viewModel()
    LaunchedEffect(noteId, meetingChat?.key) {
        assistant.open(noteId, title, meeting = meetingChat?.key)
    }
    LaunchedEffect(assistant.error) { assistant.error?.let { model?.setError(it) } }
    var draft by rememberSaveable(noteId, meetingChat?.key) { mutableStateOf(query.orEmpty()) }
    HalfSheet(title = title, onDismiss = onDismiss, subtitle = subtitle.ifBlank { null }, fill = true) {
        meetingChat?.status?.invoke()
        meetingChat?.problem?.invoke()
        LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("assistant-messages")) {
            items(assistant.messages, key = { it.row.id }) { message ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                    NText(if (message.row.role == "user") et("Tú", "You") else title, 12, palette.sec)
                    MarkdownText(message.text)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            LibraryInput(
                value = draft,
                onValueChange = {
                    draft = it
                    assistant.draft(it)
                },
                modifier = Modifier.weight(1f),
                placeholder = et("Pregunta", "Ask"),
            )
            Box(
                Modifier
                    .clickable(enabled = draft.isNotBlank()) {
                        assistant.send(draft, title, "", "", noteId = noteId, meeting = meetingChat?.now?.invoke())
                        assistant.draft("")
                        draft = ""
                    }
                    .padding(10.dp)
                    .testTag("assistant-send"),
            ) { Symbol("send", 22, palette.primary) }
        }
    }
}
