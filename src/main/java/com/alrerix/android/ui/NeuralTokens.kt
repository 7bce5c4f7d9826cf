/*
 * The meeting room sheets' colour roles, read from the active palette: the ink of the confirm row,
 * the destructive colour and its soft fill, the second surface (S2) and the editor's hairline.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** Colour roles of the meeting room sheets, each taken from [LocalNotesPalette]. */
object NeuralTokens {
    /** Text and icons of the back and confirm actions. */
    val confirmFg: Color
        @Composable @ReadOnlyComposable get() = LocalNotesPalette.current.text

    /** The destructive colour. */
    val danger: Color
        @Composable @ReadOnlyComposable get() = LocalNotesPalette.current.err

    /** The destructive colour as a soft fill. */
    val dangerSoft: Color
        @Composable @ReadOnlyComposable get() = LocalNotesPalette.current.err.copy(alpha = 0.12f)

    /** The second surface, one step off the sheet. */
    val S2: Color
        @Composable @ReadOnlyComposable get() = LocalNotesPalette.current.alt

    /** The hairline around editor fields. */
    val editorLine: Color
        @Composable @ReadOnlyComposable get() = LocalNotesPalette.current.edge
}
