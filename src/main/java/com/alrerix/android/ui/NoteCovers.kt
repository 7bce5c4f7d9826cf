/*
 * Holds four fixed colour tables of seven entries each, read by position. A caller picks the light
 * or dark table for the theme and uses the same index in the matching initials list.
 */
package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

// Cover gradient pairs and initial-letter colours for light and dark themes;
// entries at the same index belong together.
object NoteCovers {
    /**
     * Each entry is an ordered pair of two colours, so a gradient built from it always has exactly
     * two stops.
     */
    val light: List<List<Color>> = listOf(
        listOf(Color(0xFFC7D2FE), Color(0xFFEDE9FE)),
        listOf(Color(0xFFFED7AA), Color(0xFFFFEDD5)),
        listOf(Color(0xFFBBF7D0), Color(0xFFD1FAE5)),
        listOf(Color(0xFFE9D5FF), Color(0xFFEDE9FE)),
        listOf(Color(0xFFFBCFE8), Color(0xFFFCE7F3)),
        listOf(Color(0xFFFEF08A), Color(0xFFFEF9C3)),
        listOf(Color(0xFFFECACA), Color(0xFFFFE4E6)),
    )
    /**
     * Same length and order as light, so one index gives the same swatch position in either theme.
     */
    val dark: List<List<Color>> = listOf(
        listOf(Color(0xFF312E81), Color(0xFF3B2F6B)),
        listOf(Color(0xFF7C2D12), Color(0xFF5C3317)),
        listOf(Color(0xFF14532D), Color(0xFF134E3A)),
        listOf(Color(0xFF4C1D95), Color(0xFF3B2F6B)),
        listOf(Color(0xFF831843), Color(0xFF5B2140)),
        listOf(Color(0xFF713F12), Color(0xFF5A4A12)),
        listOf(Color(0xFF7F1D1D), Color(0xFF5B2130)),
    )
    /**
     * One colour per gradient entry, so it is read by the gradient's index, not by the letter.
     */
    val lightInitials: List<Color> = listOf(
        Color(0xFF3525CD), Color(0xFFB45309), Color(0xFF15803D), Color(0xFF7E22CE),
        Color(0xFFBE185D), Color(0xFFA16207), Color(0xFFB91C1C),
    )
    /**
     * An index outside 0..6 makes List.get throw in any of these tables.
     */
    val darkInitials: List<Color> = listOf(
        Color(0xFF6366F1), Color(0xFFFBBF24), Color(0xFF15803D), Color(0xFF7E22CE),
        Color(0xFFBE185D), Color(0xFFA16207), Color(0xFFF87171),
    )
}
