package com.alrerix.android.documents

/** What the converter returned. */
data class Conversion(
    val kind: String,
    val text: String,
    val richHtml: String?,
    val pages: Int,
    val needsOcr: Boolean,
    val ocrPages: Int,
    val title: String,
    val estimatedCredits: Int?,
    val creditsRemaining: Int?,
    val warning: String?,
) {
    /**
     * The document body shown to the user: the converter's rich HTML when it is present and
     * not blank, otherwise the plain `text`.
     */
    val body: String get() = richHtml?.takeIf { it.isNotBlank() } ?: text
}
