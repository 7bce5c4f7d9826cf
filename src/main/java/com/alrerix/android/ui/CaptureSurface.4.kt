/*
 * Lays out one header row that reports every tap through a single string-keyed callback, so the
 * caller tells "back", "minimize" and "options" apart by the string it receives.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Header of the capture surface: its back or minimize icon, title, optional
// subtitle with a recording dot, and an optional options icon.
@Composable
fun CaptureHeader(
    title: String,
    action: (String) -> Unit,
    minimize: Boolean = false,
    options: Boolean = true,
    subtitle: String? = null,
    recording: Boolean = true
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(58.dp).padding(start = 4.dp, top = 8.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The click lambda is remembered with action and minimize as keys, so recompositions reuse
        // it until either changes. Flipping minimize rebuilds it to send "minimize" instead of
        // "back", while the description stays the Back text in both modes.
        TouchIcon(
            name = if (minimize) "keyboard_arrow_down" else "arrow_back",
            description = ct(C.Back),
            color = LocalNotesPalette.current.text,
            onClick = remember(action, minimize) { { action(if (minimize) "minimize" else "back") } }
        )
        // Weight 1f gives the title column all width left over by the side items, so its centred
        // text sits between them.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            NText(title, size = 15, weight = FontWeight.SemiBold, align = TextAlign.Center)
            if (subtitle != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The dot uses the err colour while recording, which is the default, and
                    // otherwise the same ter colour as the subtitle text.
                    Box(Modifier.size(7.dp).clip(CircleShape).background(if (recording) LocalNotesPalette.current.err else LocalNotesPalette.current.ter))
                    NText(subtitle, size = 12, color = LocalNotesPalette.current.ter)
                }
            }
        }
        if (options) {
            // Only action is a key here, since the "options" string never depends on minimize.
            TouchIcon("tune", ct(C.Options), onClick = remember(action) { { action("options") } })
        } else {
            // Reserving 48dp when there is no options icon keeps the weighted title column from
            // widening to the right edge.
            Spacer(Modifier.width(48.dp))
        }
    }
}
