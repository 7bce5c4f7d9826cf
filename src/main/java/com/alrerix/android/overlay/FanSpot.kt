package com.alrerix.android.overlay

/**
 * Where the panel goes: its top, its height and whether it sits above.
 */
data class FanSpot(val top: Int, val height: Int, val above: Boolean)
