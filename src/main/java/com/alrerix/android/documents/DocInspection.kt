package com.alrerix.android.documents

/** What can be said about a document's contents. */
data class DocInspection(
    val images: Int = 0,
    val tables: Int = 0,
    val comments: Boolean = false,
    val trackedChanges: Boolean = false,
    val macros: Boolean = false,
    val signed: Boolean = false,
    val encrypted: Boolean = false,
)
