/*
 * Holds one locally stored task for an account scope, with its JSON fields, a reference to its
 * body text and sync bookkeeping fields.
 */
package com.alrerix.android.local

data class TaskRow(
    val scope: AccountScope,
    val id: String,
    val remoteId: String?,
    val json: String,
    val bodyRef: String,
    val sequence: Long = 0,
    val acknowledgedSequence: Long = 0,
    val tailOperationId: String? = null,
    val syncStatus: String = "synced",
    val archived: Boolean = false,
)
