package com.alrerix.android.ui

/**
 * The account block that closes the shell drawer: the job and attention counts, the account name
 * and initial, the usage, and the account action.
 */
data class ShellDrawerFooter(
    val jobs: Int = 0,
    val attention: Int = 0,
    val name: String = "",
    val initial: String = "?",
    val usage: AccountUsage? = null,
    val account: () -> Unit = {},
)
