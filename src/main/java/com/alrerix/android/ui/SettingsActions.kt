package com.alrerix.android.ui

/**
 * Callbacks from the Settings sub-pages, grouped so they pass down readably.
 */
class SettingsActions(
    val back: () -> Unit = {},
    val open: (SettingsPage) -> Unit = {},
    val changePhoto: () -> Unit = {},
    val removePhoto: () -> Unit = {},
    val web: (String) -> Unit = {},
    val signOut: () -> Unit = {},
    val share: (String) -> Unit = {},
    val techLog: () -> Unit = {},
    val url: (String) -> Unit = {},
    val setRange: (Int) -> Unit = {},
    val welcome: () -> Unit = {},
    val safeMode: (Boolean) -> Unit = {},
    val copy: (String) -> Unit = {},
    val offers: (Boolean) -> Unit = {},
    val firstWeek: (Boolean) -> Unit = {},
)
