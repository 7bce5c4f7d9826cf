package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/** one part of an info line */
data class MetaPart(
    val text: String,
    val color: Color? = null,
    /** an icon name painted before this part; null leaves it without one */
    val icon: String? = null,
    /** run when this part is tapped; null makes it a plain label */
    val onClick: (() -> Unit)? = null,
)
