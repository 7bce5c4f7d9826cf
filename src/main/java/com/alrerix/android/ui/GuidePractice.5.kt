/*
 * Provides two text composables for guide screens: a full-width row that shows its selected tint
 * and responds only to a long-press, and a line revealed one word at a time. Both take colors from
 * LocalNotesPalette and draw through NText.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import kotlinx.coroutines.delay

/** Text row that selects on long-press; a plain tap does nothing. */
@Composable
fun HoldToSelect(text: String, selected: Boolean, showCue: Boolean, size: Int = 14, onSelect: () -> Unit) {
    val p = LocalNotesPalette.current
    val row = Modifier.fillMaxWidth().cue(showCue).clip(Radius.row)
        .background(if (selected) p.tint2 else Color.Transparent)
    val rowModifier = row
        .combinedClickable(onLongClickLabel = stringResource(R.string.guide_hold_select), onLongClick = onSelect, onClick = {})
        .padding(horizontal = 6.dp, vertical = 4.dp)
        .testTag("guide-hold-text")
    NText(text, size = size, modifier = rowModifier)
}

/** Word-by-word typing reveal of a line. */
@Composable
fun Typed(text: String, size: Int = 14, color: Color = LocalNotesPalette.current.text) {
    // Splitting on single spaces keeps empty entries for repeated spaces, so joinToString rebuilds
    // the original spacing.
    val words = remember(text) { text.split(' ') }
    // Reduce Motion: reveal the whole line at once (no 70ms word-by-word stagger) — the static final state.
    val reducedMotion = LocalReducedMotion.current
    // Starting at 1 shows the first word at once; with reduced motion, starting at words.size
    // means the loop below never runs.
    var shown by remember(text) { mutableIntStateOf(if (reducedMotion) words.size else 1) }
    // Keyed on text, so new text restarts the reveal alongside the reset count. For "a b c", the
    // words show at 0, 70 and 140 ms.
    LaunchedEffect(text) {
        while (shown < words.size) { delay(70); shown += 1 }
    }
    NText(words.take(shown).joinToString(" "), size = size, color = color)
}
