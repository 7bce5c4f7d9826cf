package com.alrerix.android.net

/** One history record. */
data class HistoryEntry(
    val id: String,
    val module: String,
    val text: String,
    val createdAt: String?,
)
