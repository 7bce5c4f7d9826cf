package com.alrerix.android.ui

/** One trashed item. */
data class TrashEntry(
    val type: TrashType,
    val id: String,
    val title: String,
    val context: String = "",
    val at: Long? = null,
    val count: Int = 0,
    val minutes: Long = 0,
    val refused: String? = null,
)
