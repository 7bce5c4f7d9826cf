package com.alrerix.android.ui

import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.local.SyncState

// Combines sync states with outbox operations, keeping only the sync states.
fun List<SyncState>.syncStatesOnly(operations: List<OutboxOperation>): List<SyncState> = this
