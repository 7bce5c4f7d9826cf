/*
 * Housekeeping that tidies old body journals under the key of the current account.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import com.alrerix.android.editor.EntityJournals
import com.alrerix.android.net.NotesRepository

/* Tidy old body journals in the current account scope; failures are only logged. */
private fun tidyOldBodyJournals(ctx: Context) {
    try {
        val account = NotesRepository.account(ctx)
        // With no account, the tidy still runs with an empty key instead of being skipped.
        EntityJournals.tidy(ctx, account?.key() ?: "")
    } catch (error: Throwable) {
        Log.w("EntityEditor", "Old body journals not tidied", error)
    }
}
