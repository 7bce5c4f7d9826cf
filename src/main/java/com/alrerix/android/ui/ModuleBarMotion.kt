/*
 * Keeps open progress, from 0 to 1, for four module bar slots. of creates each slot's Animatable
 * once and then reuses it, and select moves all four slots to their new targets together.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Stable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/// Per-index open progress for the module bar. Each slot's Animatable is
/// created lazily and then kept, so a running animation is never reset by a
/// reentrant call.
@Stable
class ModuleBarMotion {
    private val open = arrayOfNulls<Animatable<Float, AnimationVector1D>>(4)

    /**
     * Selected only sets the starting value when the slot is first created, and later calls ignore
     * it. Indexes outside 0 to 3 throw.
     */
    internal fun of(index: Int, selected: Int): Animatable<Float, AnimationVector1D> =
        open[index] ?: Animatable(if (index == selected) 1f else 0f).also { open[index] = it }

    /// Run the selection morph: the chosen slot grows open while the rest
    /// yield. Reduce-motion lands instantly.
    internal suspend fun select(selected: Int, reduced: Boolean) {
        // Returns once every slot has settled. For example, selected 2 sends slot 2 to 1 and the
        // others to 0.
        coroutineScope {
            for (index in open.indices) {
                val progress = of(index, selected)
                val target = if (index == selected) 1f else 0f
                launch {
                    if (reduced) progress.snapTo(target) else progress.animateTo(target, Motion.spatial())
                }
            }
        }
    }
}
