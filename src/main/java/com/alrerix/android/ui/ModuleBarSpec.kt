/*
 * Fixed sizes, gaps and values for drawing the module bar. Some reuse WaTokens, and others are set
 * directly.
 */
package com.alrerix.android.ui

import androidx.compose.ui.unit.dp

/** Shared geometry for ModuleBar renderings. */
internal object ModuleBarSpec {
    val touch = WaTokens.Height.touchTarget
    val Pill = WaTokens.Space.s40
    val gap = WaTokens.Space.s6
    val pillStart = 11.dp
    val pillEnd = 14.dp
    val iconGap = WaTokens.Space.s6
    val iconOnlyPill = 64.dp

    const val LabelFrom = 0.02f

    /**
     * These are plain Int values, not dp or sp units.
     */
    const val Label = 14
    const val Icon = 22
    const val IconSelected = 21

    const val ActivityFrom = 360
}
