package com.alrerix.android.net

/** One synced note. metadata is the raw JSON metadata string. */
data class Note(
    val id: String,
    val title: String,
    val content: String,
    val updatedAt: String?,
    val icon: String? = null,
    val folderId: String? = null,
    val source: String? = null,
    val bodyAvailable: Boolean = true,
    val syncStatus: String = "pending",
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val sequence: Long = 0,
    val readOnly: Boolean = false,
    val syncError: String? = null,
    val metadata: String = "{}",
    val createdAt: Long = 0L,
    val tags: List<String> = emptyList(),
    val words: Int? = null,
    val weightBytes: Long? = null,
    val weightComplete: Boolean = false,
    val audioUrl: String? = null,
)
