package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Sombra elevada. Equivalente a un `box-shadow` de UN solo layer. */
data class WaShadow(val offsetY: Dp, val blur: Dp, val spread: Dp, val color: Color) {
    /** La sombra sólo se pinta si su color tiene algo de alfa. */
    val visible: Boolean get() = color.alpha > 0f
}
