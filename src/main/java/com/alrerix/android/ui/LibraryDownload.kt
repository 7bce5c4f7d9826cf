package com.alrerix.android.ui

/** Library download progress. */
data class LibraryDownload(
    val done: Int,
    val total: Int,
    val failed: Boolean = false,
    val offline: Boolean = false,
)
