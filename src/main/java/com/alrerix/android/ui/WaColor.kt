package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/** Color adaptativo por tema. */
data class WaColor(val light: Color, val dark: Color)
