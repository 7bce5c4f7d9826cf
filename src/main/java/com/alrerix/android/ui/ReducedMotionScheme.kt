/*
 * Being a stateless object, one instance serves everywhere, and each spec function is generic, so
 * it fits any animated value type.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.material3.MotionScheme

/**
 * Motion scheme for Reduce Motion: spatial specs become snap(), while
 * effects specs keep the app's [Motion] fades.
 */
internal object ReducedMotionScheme : MotionScheme {
    /**
     * snap() with no delay jumps straight to the target value, so spatial movement finishes at
     * once.
     */
    override fun <T> defaultSpatialSpec(): FiniteAnimationSpec<T> = snap()
    override fun <T> fastSpatialSpec(): FiniteAnimationSpec<T> = snap()
    override fun <T> slowSpatialSpec(): FiniteAnimationSpec<T> = snap()
    override fun <T> defaultEffectsSpec(): FiniteAnimationSpec<T> = Motion.effects()
    override fun <T> fastEffectsSpec(): FiniteAnimationSpec<T> = Motion.effectsFast()
    override fun <T> slowEffectsSpec(): FiniteAnimationSpec<T> = Motion.effectsSlow()
}
