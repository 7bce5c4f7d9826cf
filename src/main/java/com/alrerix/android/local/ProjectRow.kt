/*
 * Holds one locally stored project for an account scope, with its JSON body and sync bookkeeping
 * fields.
 */
package com.alrerix.android.local

data class ProjectRow(
    val scope: AccountScope,
    val id: String,
    val remoteId: String?,
    val json: String,
    val sequence: Long = 0,
    val acknowledgedSequence: Long = 0,
    val tailOperationId: String? = null,
    val syncStatus: String = "synced",
    val archived: Boolean = false,
    val pinned: Boolean = false,
)
