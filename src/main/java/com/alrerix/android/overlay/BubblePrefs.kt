/*
 * Holds the bubble's look and output choices as an immutable value whose size must stay within
 * fixed bounds.
 */
package com.alrerix.android.overlay

/** What the bubble looks like and what it applies to its output. */
data class BubblePrefs(
    val variant: BubbleVariant = BubbleVariant.DEFAULT,
    val size: Int = 100,
    val animate: Boolean = false,
    val output: String? = null,
    val translateTo: String? = null,
    val prompt: String? = null,
    val promptText: String? = null,
) {
    init {
        // An out-of-range size throws IllegalArgumentException at construction.
        require(size in MIN_SIZE..MAX_SIZE)
    }

    companion object {
        // Bounds of the bubble size, both inclusive.
        const val MIN_SIZE = 65
        const val MAX_SIZE = 150
    }
}
