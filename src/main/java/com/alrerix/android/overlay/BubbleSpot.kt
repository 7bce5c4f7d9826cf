package com.alrerix.android.overlay

/** Resting position of the bubble, its row and its fan. */
data class BubbleSpot(
    val bubbleTop: Int,
    val rowTop: Int,
    val fanTop: Int?,
)
