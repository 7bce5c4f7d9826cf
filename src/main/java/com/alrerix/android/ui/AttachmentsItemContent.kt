/*
 * Draws one row of the attachment choice list as a composable lambda over a lazy item scope. It
 * takes the choice at the given index, picks an icon name and a kind label from the choice's type,
 * and lays out icon, title and label in one clickable row. A tap reaches the caller through
 * AttachmentsChoiceClick, which holds the action and the choice.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal class AttachmentsItemContent(
    private val items: List<MentionChoice>,
    private val action: (A, MentionChoice) -> Unit,
    private val palette: NotesPalette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, item: Int) {
        // The index must be within items, or the lookup throws.
        val choice = items[item]
        // Only "folder", "card" and "task" get their own icon and label. Any other type falls back
        // to the note pair, so a type such as "doc" shows "description".
        val (icon, label) =
            when (choice.type) {
                "folder" -> "folder" to et("Carpeta", "Folder")
                "card" -> "view_kanban" to et("Tarjeta", "Card")
                "task" -> "task_alt" to et("Tarea", "Task")
                else -> "description" to et("Nota", "Note")
            }
        // The click handler is remembered and keyed on action and choice, so it is rebuilt only
        // when one of them changes. The 48dp minimum height keeps short rows large enough to tap.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(onClick = remember(action, choice) { AttachmentsChoiceClick(action, choice) })
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol(icon, size = 19, color = palette.primary)
            // With weight(1f), the title takes whatever width remains and is cut to one line, so
            // the kind label on the right keeps its space.
            NText(choice.title, size = 14, maxLines = 1, modifier = Modifier.weight(1f))
            NText(label, size = 12, color = palette.ter)
        }
    }
}

/** Hands the tapped [choice] to [action] as a mention, so it joins the message as a chip. */
internal class AttachmentsChoiceClick(
    private val action: (A, MentionChoice) -> Unit,
    private val choice: MentionChoice,
) : () -> Unit {
    override fun invoke() = action(A.Mention, choice)
}
