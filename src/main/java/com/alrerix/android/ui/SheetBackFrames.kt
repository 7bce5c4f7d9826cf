/*
 * Animates the sheet back to fully shown with fast spatial motion, but only after two frames pass.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.withFrameNanos

private suspend fun showSheetBackAfterFrames(shown: Animatable<Float, *>) {
    // Wait two frames before animating the sheet back in.
    withFrameNanos {}
    withFrameNanos {}
    shown.animateTo(1f, Motion.spatialFast())
}
