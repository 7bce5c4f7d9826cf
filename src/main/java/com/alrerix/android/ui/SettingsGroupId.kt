/*
 * Groups a Settings entry can belong to; entries default to General.
 */
package com.alrerix.android.ui

internal enum class SettingsGroupId {
    Voice,
    Writing,
    Widget,
    General,
}
