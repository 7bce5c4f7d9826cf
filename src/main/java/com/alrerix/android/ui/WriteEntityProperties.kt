/*
 * Guards a property write with an account check and throws before writing if the check fails.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.local.AccountScope
import com.alrerix.android.net.NotesRepository

// Runs the write only while the repository's current account is the expected one.
suspend fun writeEntityProperties(
    expectedAccount: AccountScope?,
    context: Context,
    write: () -> Unit,
) {
    // A null expected account always fails, even when the repository also has no account.
    check(expectedAccount != null && NotesRepository.account(context) == expectedAccount) {
        "account_mismatch"
    }
    write()
}
