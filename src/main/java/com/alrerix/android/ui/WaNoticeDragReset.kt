/*
 * Animates a notice drag offset back to zero with the default spec.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun waNoticeDragReset(drag: Animatable<Float, AnimationVector1D>) = drag.animateTo(0f)
