package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/** Paleta de portadas por tema. */
data class WaCovers(val light: Map<String, List<Color>>, val dark: Map<String, List<Color>>)
