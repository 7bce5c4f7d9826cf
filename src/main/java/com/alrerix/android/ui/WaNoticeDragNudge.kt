/*
 * Shifts a notice drag offset by amount at once, without animating.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun waNoticeDragNudge(drag: Animatable<Float, AnimationVector1D>, amount: Float) = drag.snapTo(drag.value + amount)
