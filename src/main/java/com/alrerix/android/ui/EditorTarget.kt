/*
 * Plain value naming a target by type and id, with a title and subtitle.
 */
package com.alrerix.android.ui

/**
 * Equality compares all four fields, titles included.
 */
data class EditorTarget(
    val type: String,
    val id: String,
    val title: String,
    val subtitle: String,
)
