package com.alrerix.android.ui

/**
 * One segment of a path: the label it shows and what a click on it does.
 */
data class PathSegment(val label: String, val onClick: () -> Unit)
