package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the screen translation surface: header, language rows, mode chips, frequency and opacity.
@Composable
private fun ScreenTranslationSurfaceContent(
    p: NotesPalette,
    state: CaptureViewState,
    navigate: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Symbol(name = "screen_search_desktop", size = 20, color = p.primary)
            // Weight 1f lets the title take all the row width the icon and close button leave,
            // which pushes the close button to the right edge.
            NText(
                text = ct(C.Screen),
                size = 14,
                weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
            )
            // Closing passes the route "back" to the caller's navigate callback; this screen does
            // not pop anything itself.
            TouchIcon(
                name = "close",
                contentDescription = ct(C.Close),
                size = 48,
                onClick = { navigate("back") },
            )
        }
        // The source and target rows both show C.ScreenPending as their value and take no click
        // handler.
        CaptureRowOption(
            icon = "translate",
            label = C.Source,
            value = C.ScreenPending,
        )
        CaptureRowOption(
            icon = "translate",
            label = C.Target,
            value = C.ScreenPending,
        )
        // Top alignment keeps the two chips lined up along their upper edges even if their heights
        // differ.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            LibraryChip(label = ct(C.Once), compact = false, onClick = {})
            // The chip is highlighted when state.continuous is true.
            LibraryChip(label = ct(C.Continuous), active = state.continuous, compact = false, onClick = {})
        }
        CaptureRowOption(
            icon = "history",
            label = C.Frequency,
            valueText = ct(C.Frequency),
            value = C.ScreenPending,
        )
        NText(text = ct(C.Opacity), color = p.sec, size = 13)
        // Shows state.opacity read-only: enabled is false and the change handler does nothing. The
        // value uses Slider's default 0f..1f range.
        Slider(value = state.opacity, onValueChange = {}, enabled = false)
    }
}
