/*
 * Suspends for two frames, then hands the slider's current shown value and latest callback to
 * save.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

internal suspend fun settleSlider(
    save: SliderSave,
    shown: State<Float>,
    latest: State<() -> Unit>,
) {
    // Let two frames pass before committing.
    withFrameNanos { }
    withFrameNanos { }
    save.commit(shown.value, latest.value)
}
