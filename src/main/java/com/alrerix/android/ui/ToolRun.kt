/*
 * State of one text tool run: progress, result text, explanation, error and source.
 */
package com.alrerix.android.ui

data class ToolRun(
    val tool: TextTool,
    val working: Boolean = false,
    val text: String? = null,
    val explanation: String? = null,
    val truncated: Boolean = false,
    val error: Int? = null,
    val source: String = "",
    val owner: String? = null,
)
