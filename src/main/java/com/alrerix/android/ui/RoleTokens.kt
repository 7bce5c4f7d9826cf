/*
 * Role tokens the look-driven controls name: RoleColor (the palette's assistant colour and the
 * canvas drawn on it, read from LocalNotesPalette), WaCurves (the corner sizes of the Paneles
 * shapes) and MaterialIcon (the few icons the navigation draws, as an image or a symbol name).
 */
package com.alrerix.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colours by role, from the current palette. */
object RoleColor {
    /** The assistant's fill. */
    val Ai: Color @Composable get() = LocalNotesPalette.current.ai

    /** The canvas colour, for marks drawn on the assistant's fill. */
    val CanvasFire: Color @Composable get() = LocalNotesPalette.current.canvas
}

/** Corner sizes of the Paneles shapes. */
object WaCurves {
    /** The soft square of a floating action button. */
    val Blob: Dp = 18.dp

    /** A full pill at any height. */
    val Pill: Dp = WaTokens.Radius.round
}

/** Icons the navigation draws: [mic] as an image, [search] as a symbol name. */
object MaterialIcon {
    val mic: ImageVector get() = Icons.Filled.Mic
    const val search = "search"
}
