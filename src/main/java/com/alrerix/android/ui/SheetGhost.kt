/*
 * Holds a closed sheet's layers and geometry after its entry is forgotten, so its exit can still
 * be drawn. The scrim and panel values it reports scale with time, which starts at 1.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * A departed sheet: the layers and measures recorded when it closed,
 * faded out over [time].
 */
class SheetGhost(
    val layer: GraphicsLayer,
    val color: Color,
    val area: Rect,
    val panelRect: Rect,
    val spot: GraphicsLayer,
    val spotRect: Rect,
    /** The scrim alpha at the moment of closing. */
    val scrim: Float,
    val panel: Float,
) {
    /** 1 at close, running down to 0. */
    val time = Animatable(1f)
    /** Whether a newer entry took the scrim over. */
    var handedOver by mutableStateOf(false)
    /**
     * Both scale linearly with time, so scrim 0.7 at time 0.5 gives 0.35, and both reach 0 when
     * time does.
     */
    fun scrimNow(): Float = scrim * time.value
    fun panelNow(): Float = panel * time.value
}
