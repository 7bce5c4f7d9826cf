/*
 * Drops the single click that follows a long press.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.interaction.MutableInteractionSource

// One-shot long-press guard: once a long press has fired, swallow the next click,
// exactly once, with a consume-on-use flag.
/** Источник нажатий и флаг того, что длинное нажатие уже сработало. */
class LongPress(val interaction: MutableInteractionSource) {
    /**
     * Reset to false on every Press and set true only after the wait completes, so it stays true
     * after release until the next Press.
     */
    internal var fired = false
    /**
     * The returned lambda clears fired and skips onClick when fired is set; otherwise it runs
     * onClick.
     */
    fun click(onClick: () -> Unit): () -> Unit = {
        if (fired) fired = false else onClick()
    }
}
