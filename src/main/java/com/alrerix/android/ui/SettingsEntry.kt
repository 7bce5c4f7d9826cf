/*
 * Holds one Settings row: its texts, an optional page to open, an optional toggle with its
 * callback, and its group.
 */
package com.alrerix.android.ui

internal data class SettingsEntry(
    val icon: String,
    val title: String,
    val sub: String,
    val page: SettingsPage?,
    val reason: String? = null,
    val switch: Boolean? = null,
    val onSwitch: (Boolean) -> Unit = {},
    val group: SettingsGroupId = SettingsGroupId.General,
)
