/*
 * Draws a small filled dot in the palette's warning colour, as a composable with no input besides
 * the palette.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal class HistoryIconBackground(
    private val palette: NotesPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clipping before background makes the fill paint only inside the 8dp circle, not the
        // whole square box.
        Box(Modifier.size(8.dp).clip(CircleShape).background(palette.warn))
    }
}
