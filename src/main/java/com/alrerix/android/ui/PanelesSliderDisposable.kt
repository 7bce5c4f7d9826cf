/*
 * Disposal result that commits the slider's shown value through save when the effect leaves
 * composition.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class PanelesSliderDisposable(
    private val save: SliderSave,
    private val shown: State<Float>,
    private val latest: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Both states are read at dispose time, so their latest values are used.
        save.commit(shown.value, latest.value)
    }
}
