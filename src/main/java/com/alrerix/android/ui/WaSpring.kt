/*
 * Holds spring parameters plus a settle time in milliseconds; spec() builds a Compose spring from
 * the damping ratio and stiffness.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/**
 * Sensación física del movimiento: parámetros de un resorte y su tiempo de
 * asentamiento en milisegundos.
 */
data class WaSpring(val dampingRatio: Float, val stiffness: Float, val settleMs: Int) {
    /**
     * settleMs is not passed here, and the spring's default visibility threshold applies.
     */
    fun <T> spec(): SpringSpec<T> =
        spring(dampingRatio = dampingRatio, stiffness = stiffness)
}
