/*
 * Holds a tool's output, its cut-off flag and detected language.
 */
package com.alrerix.android.overlay

data class CompanionTextResult(
    val text: String,
    val truncated: Boolean,
    val detected: String? = null,
)
