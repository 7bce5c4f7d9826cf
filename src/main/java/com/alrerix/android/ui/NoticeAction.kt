/*
 * Describes a notice button with an optional icon that is enabled by default.
 */
package com.alrerix.android.ui

class NoticeAction(
    val label: String,
    val icon: String? = null,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
