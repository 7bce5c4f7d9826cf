/*
 * Builds one rounded shape per Corner size, plus pill from WaTokens.Radius.round.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.shape.RoundedCornerShape

object Radius {
    val control = RoundedCornerShape(Corner.control)
    val row = RoundedCornerShape(Corner.row)
    val card = RoundedCornerShape(Corner.card)
    val panel = RoundedCornerShape(Corner.panel)
    val pill = RoundedCornerShape(WaTokens.Radius.round)

    /**
     * These aliases point at the same shape instances, not copies.
     */
    val lg = control
    val xl = row
    val xl2 = card

    /** [pill] under its capitalised name. */
    @get:JvmName("PillAlias") val Pill get() = pill
}
