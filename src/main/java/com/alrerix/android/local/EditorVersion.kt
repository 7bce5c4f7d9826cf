/*
 * One saved version of a note; bodyRef and remoteId may be null, and metadata defaults to an empty
 * JSON object.
 */
package com.alrerix.android.local

data class EditorVersion(
    val scope: AccountScope,
    val id: String,
    val noteId: String,
    val title: String,
    val bodyRef: String?,
    val origin: String,
    val createdAt: Long,
    val remoteId: String? = null,
    val metadata: String = "{}",
)
