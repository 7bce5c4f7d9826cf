/*
 * Names every Settings pane and maps each to the pane one level up, so going back from Plan lands
 * on Account, then Home.
 */
package com.alrerix.android.ui

enum class SettingsPage {
    Home,
    Account,
    Appearance,
    Audio,
    Bubble,
    General,
    About,
    Plan,
    Billing,
    Usage,
    WhatsNew,
    OpenSource,
    Costs,
    YourUsage,
    ;

    /** The pane one level up. */
    val parent: SettingsPage
        get() = when (this) {
            // Only the Account sub-pages map to Account; Account itself falls to else and returns
            // Home.
            Plan, Billing, Usage, Costs, YourUsage -> Account
            WhatsNew, OpenSource -> About
            else -> Home
        }
}
