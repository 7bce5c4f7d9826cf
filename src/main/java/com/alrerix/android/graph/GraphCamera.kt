package com.alrerix.android.graph

/** Immutable camera: center position and zoom. */
data class GraphCamera(val centerX: Double, val centerY: Double, val zoom: Double)
