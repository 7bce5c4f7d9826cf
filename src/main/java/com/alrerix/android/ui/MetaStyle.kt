package com.alrerix.android.ui

/** sizes a meta line reads */
data class MetaStyle(
    val size: Float = 13f,
    val icon: Int = 15,
    val gap: Int = 12,
    val iconGap: Int = 4,
)
