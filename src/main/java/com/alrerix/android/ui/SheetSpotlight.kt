package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * What a source cell hands an opening sheet: its bounds, its corner radius and a copy of its content.
 */
internal class SheetSpotlight(
    val bounds: Rect,
    val radius: Dp = 14.dp,
    val content: @Composable () -> Unit,
)
