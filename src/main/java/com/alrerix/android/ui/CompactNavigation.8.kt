/*
 * Renders a single assistant prompt row: an orb, a one-line prompt text that steps down to shorter
 * candidates whenever it overflows, and, when a context string is given, a rounded chip showing
 * that context. The row is clickable and exposed as a button only when onAssistant is supplied.
 * promptIndex is the only state. The text's layout callback advances it, and the semantics block
 * reads it. It restarts at zero whenever the candidate list changes.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.tr

@Composable
private fun AskPrompt(
    modifier: Modifier,
    context: String?,
    selectedText: Boolean,
    preview: Boolean,
    ask: String,
    onAssistant: (() -> Unit)?,
) {
    val palette = LocalNotesPalette.current

    // Candidate prompts, longest first; the next one is tried when a prompt overflows.
    val prompts =
        if (context == null) {
            // Without context, the full ask string is tried first and the shorter tr label second;
            // with a context chip present, only the short label is offered.
            listOf(ask, tr("Pregunta", "Ask"))
        } else {
            listOf(tr("Pregunta", "Ask"))
        }
    // Keyed on prompts, which compare by content, so an equal list keeps its index. A value equal
    // to prompts.size means no candidate fitted.
    var promptIndex by remember(prompts) { mutableIntStateOf(0) }
    // Preview rows are wrapped in Modifier.inert() ahead of any click handling chained below.
    val base = modifier.then(if (preview) Modifier.inert() else Modifier)
    val openAction =
        if (onAssistant == null) {
            Modifier
        } else {
            Modifier
                .clickable(
                    onClickLabel = ask,
                    onClick = onAssistant,
                )
                .semantics(mergeDescendants = true) {
                    role = Role.Button
                    // No prompt text is shown once all of them overflowed, so name the action here.
                    if (promptIndex >= prompts.size) {
                        contentDescription = ask
                    }
                }
        }
    Row(
        modifier = base
            .then(openAction)
            .padding(start = if (onAssistant == null) 0.dp else 8.dp, end = if (onAssistant == null) 0.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Orb()
        // fill = false lets the text take only the width left beside the orb and chip. That bound
        // is what makes hasVisualOverflow fire. With two candidates, a first overflow moves to
        // index 1, and a second moves to 2, which removes the Text.
        Box(modifier = Modifier.weight(1f, fill = false)) {
            if (promptIndex < prompts.size) {
                Text(
                    prompts[promptIndex],
                    color = palette.sec,
                    fontSize = 15.sp,
                    lineHeight = 22.5.sp,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    fontFamily = SkinSans,
                    maxLines = 1,
                    softWrap = false,
                    // Fall back to the next, shorter prompt when this one does not fit.
                    onTextLayout = { if (it.hasVisualOverflow) promptIndex += 1 },
                )
            }
        }
        if (context != null) {
            Row(
                modifier = Modifier
                    .height(28.dp)
                    .clip(CircleShape)
                    .background(palette.tint)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon name depends on whether the context is selected text.
                Symbol(if (selectedText) "format_quote" else "description", 15, palette.primary)
                NText(context, 12, palette.primary, FontWeight.Medium, maxLines = 1)
            }
        }
    }
}
