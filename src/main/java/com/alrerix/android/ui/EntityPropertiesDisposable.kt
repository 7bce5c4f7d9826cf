/*
 * Cleanup result for a disposable effect that clears the shared pending editor request on
 * disposal.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class EntityPropertiesDisposable(
    private val holder: MutableState<PropertyEditorRequest?>?,
    private val state: PropertyState,
) : DisposableEffectResult {
    /**
     * A null holder or null pending request makes the comparison false, so disposal then does
     * nothing.
     */
    override fun dispose() {
        // Only clear the pending editor request if it still belongs to this state.
        if (holder?.value?.state === state) {
            holder?.value = null
        }
    }
}
