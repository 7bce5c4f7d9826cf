/*
 * Draws the tech-log row at a given index. The list, palette, current time and copy actions are
 * all supplied once at construction. Each call looks up items[i], so i must be a valid index into
 * the list held here.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alrerix.android.diagnostics.TechLog

// One tech-log row: time, tagged message and a copy action, followed by a divider.
private class TechLogItemContent(
    private val items: List<TechLog.Line>,
    private val palette: NotesPalette,
    private val now: Long,
    private val actions: TechLogActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // List lookup; an index outside items throws IndexOutOfBoundsException.
        val line = items[i]
            Column {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The time is formatted from line.at and the shared now, so every row uses the
                    // same instant rather than a fresh clock read; kept to one line.
                    NText(logTime(line.at, now), 12, palette.ter, lh = 18f, maxLines = 1, mono = true)
                    // weight(1f) gives the message all the width left between the time and the
                    // copy icon; only ERROR lines use palette.err, every other level uses
                    // palette.text.
                    NText("${line.tag}: ${line.message}", 12,
                        if (line.level == TechLog.Level.ERROR) palette.err else palette.text,
                        modifier = Modifier.weight(1f), lh = 18f, mono = true)
                    // remember, keyed on actions and line, keeps one click lambda per row until
                    // either changes; it copies line.text() with null as the second argument.
                    TouchIcon("content_copy", et("Copiar línea", "Copy line"), size = 16, boxSize = 30,
                        onClick = remember(actions, line) { { actions.copy(line.text(), null) } })
                }
                // A divider follows every row, the last one included.
                HorizontalDivider(color = palette.alt)
            }
    }
}
