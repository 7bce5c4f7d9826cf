package com.alrerix.android.local

/**
 * A note whose local revision collided with a remote one.
 */
data class NoteConflict(
    val scope: AccountScope,
    val operationId: String,
    val noteId: String,
    val localBodyRef: String,
    val remoteBodyRef: String?,
    val baseHash: String?,
    val localTitle: String,
    val remoteTitle: String,
    val remoteHash: String?,
    val remoteMetadata: String,
    val sequence: Long,
    val kind: String = "content",
    val resolved: Boolean = false,
)
