package com.alrerix.android.local

/**
 * A mapping from a local id to its remote id, kept per account scope.
 */
data class IdMapping(
    val scope: AccountScope,
    val entityType: String,
    val localId: String,
    val remoteId: String,
)
