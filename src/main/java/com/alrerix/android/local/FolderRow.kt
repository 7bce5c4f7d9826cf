/*
 * One folder in an account scope with nullable remote and parent ids; new folders default to
 * unarchived, unpinned, position 0.
 */
package com.alrerix.android.local

data class FolderRow(
    val scope: AccountScope,
    val id: String,
    val remoteId: String?,
    val name: String,
    val parentId: String?,
    val metadata: String = "{}",
    val archived: Boolean = false,
    val tailOperationId: String? = null,
    val pinned: Boolean = false,
    val position: Int = 0,
    val visibleFields: String = "tags,audio_url",
)
