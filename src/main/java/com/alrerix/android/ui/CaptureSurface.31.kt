package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem

/**
 * Renders a scrollable column for the capture; each option tap passes a fixed key ("language" or
 * "destination") to action, so the caller decides what that option opens.
 */
@Composable
private fun CaptureInspector(
    model: CaptureSurfaceModel,
    item: CaptureItem?,
    state: CaptureViewState,
    action: (String) -> Unit,
) {
    val theme = LocalNotesPalette.current
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Uses the model's note title when there is no item or its row has no title.
        NText(item?.row?.title ?: model.noteTitle, 20, fontWeight = FontWeight.SemiBold)
        NText(ct(C.Saved), 13, color = theme.ter)
        // A null state.language shows the Detect label instead of a language name.
        CaptureRowOption("language", C.Language, state.language?.let { spokenLanguageName(it) } ?: ct(C.Detect)) { action("language") }
        // A null destination reads as a new note; any non-null destination reads as this note.
        CaptureRowOption("save_alt", C.SaveIn, ct(if (state.destination == null) C.NewNote else C.ThisNote)) { action("destination") }
        // Missing or blank text renders nothing, so whitespace-only text leaves no empty block.
        item?.text?.takeIf { it.isNotBlank() }?.let {
            NText(it, 14, lineSpacingMult = 21.7f)
        }
    }
}
