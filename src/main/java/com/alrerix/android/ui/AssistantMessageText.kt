/*
 * Renders a message's text as markdown at 15sp on 24sp lines, using the palette's text colour and
 * sec as accent, and sends each link string that MarkdownText reports on through action.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.alrerix.android.assistant.AssistantDisplayMessage

@Composable
internal fun AssistantMessageText(
    message: AssistantDisplayMessage,
    palette: NotesPalette,
    action: (A, String) -> Unit,
) {
    MarkdownText(
        content = message.text,
        fontSize = 15.sp,
        lineHeight = 24.sp,
        color = palette.text,
        secondary = palette.sec,
    ) {
        action(A.OpenLink, it)
    }
}
