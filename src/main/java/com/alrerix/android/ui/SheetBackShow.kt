/*
 * Animates the sheet back to fully shown with fast spatial motion.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable

private suspend fun showSheetBack(shown: Animatable<Float, *>) {
    shown.animateTo(1f, Motion.spatialFast())
}
