package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/** Ink for one tag: a [fill] color and a [name] color. */
data class GraphTagInk(val fill: Color, val name: Color)
