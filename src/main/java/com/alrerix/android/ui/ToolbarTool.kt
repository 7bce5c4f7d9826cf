package com.alrerix.android.ui

/**
 * One toolbar tool as data. [description] defaults to the [label].
 */
internal data class ToolbarTool(
    val icon: String,
    val label: String,
    val description: String = label,
    val onClick: () -> Unit,
)
