/*
 * Holds one named text value of the sync bookkeeping for an account scope: cursors, markers,
 * stamps and local settings that sit beside the notes and the outbox in sync_state.
 */
package com.alrerix.android.local

data class SyncState(
    val scope: AccountScope,
    val name: String,
    val value: String,
)
