package com.alrerix.android.documents

/**
 * How a format shows itself in the UI: an icon name plus the file-type badge
 * word (`word = true`) or extension glyph.
 */
data class FormatVisual(val icon: String, val mark: String, val word: Boolean = false) {
    /** What the badge shows: the word for office files, the glyph otherwise. */
    val badge: String get() = if (word) "Word" else mark
}
