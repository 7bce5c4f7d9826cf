package com.alrerix.android.ui

import androidx.compose.ui.geometry.Offset

/** Context menu for a graph node, anchored at [at]. */
data class GraphMenu(val node: String, val at: Offset)
