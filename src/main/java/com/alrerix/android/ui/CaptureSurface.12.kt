/*
 * Builds parts of a notes capture screen: a notes field with a hint over blank text, a low-audio
 * warning row, and a modifier that adds a top gap only around visible content. Edits pass through
 * notesChanged, which calls setNotesState and then reports the text under the key "notes".
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset

private fun notesValue(state: MutableState<String>): String = state.value

private fun notesChanged(onChange: (String, String) -> Unit, state: MutableState<String>, it: String) {
    setNotesState(state, it)
    onChange("notes", it)
}

@Composable
private fun NotesField(
    palette: NotesPalette,
    state: MutableState<String>,
    field: @Composable () -> Unit,
) {
    // The hint shows only while the notes are blank.
    if (notesValue(state).isBlank()) {
        NText(ct(C.NotesHint), 14, palette.ter)
    }
    field()
}

@Composable
private fun LowAudioNotice() {
    val palette = LocalNotesPalette.current
    Row(
        modifier =
            Modifier
                .clip(Radius.control)
                .background(palette.warn.copy(alpha = 0.10f))
                .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("hearing", size = 16, tint = palette.warn)
        NText(ct(C.Low), 12, palette.warn, modifier = Modifier.padding(start = 7.dp))
    }
}

/**
 * Puts [gap] above the layout only while it has height.
 */
private fun Modifier.gapAboveWhenShown(gap: Dp): Modifier =
    layout { measurable, constraints ->
        val gapPx = gap.roundToPx()
        // Shrinks the height limits by the gap so content plus gap still fits; an 8.dp gap at
        // density 2 takes 16 px off.
        val placeable = measurable.measure(constraints.offset(vertical = -gapPx))
        // An empty slot stays empty rather than showing a stray gap.
        if (placeable.height == 0) {
            layout(placeable.width, 0) {}
        } else {
            // Reports content height plus the gap, e.g. 40 + 16 = 56 px, with the content drawn
            // below the gap.
            layout(placeable.width, placeable.height + gapPx) { placeable.place(0, gapPx) }
        }
    }
