package com.alrerix.android.ui

/**
 * What a translation panel shows.
 */
internal data class TranslationView(
    val working: Boolean,
    /** The translated text to show, or null. */
    val text: String?,
    /** Error label, or null. */
    val error: Int?,
    /** Target language label to show alongside a translated text, or null. */
    val target: String?,
)
