package com.alrerix.android.ui

/**
 * A heading in a note outline: its title, its position and its level.
 */
data class OutlineHeading(val title: String, val pos: Int, val level: Int)
