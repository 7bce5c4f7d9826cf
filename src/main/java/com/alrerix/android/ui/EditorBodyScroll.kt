/*
 * Scroll hooks for the editor body; only by and fling must be given, while the others default to
 * zero or a no-op.
 */
package com.alrerix.android.ui

class EditorBodyScroll(
    val by: (Float) -> Unit,
    val fling: (Float) -> Unit,
    /** Pixels above the first row. */
    val offset: () -> Int = { 0 },
    /** One body viewport in px. */
    val page: () -> Int = { 0 },
    val inset: (deficit: Float, ms: Float) -> Unit = { _, _ -> },
)
