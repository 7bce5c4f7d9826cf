/*
 * Holds one assistant thread as an immutable value, whose defaults let a new thread be built from
 * just id, title and noteId.
 */
package com.alrerix.android.assistant

/**
 * updatedAt takes the clock time at construction, and copy() keeps the old value unless a new one
 * is passed.
 */
data class AssistantThread(
    val id: String,
    val remoteId: String? = null,
    val title: String,
    val noteId: String?,
    val engine: String = "normal",
    val permission: String = "approval",
    val draft: String = "",
    val draftRef: String? = null,
    val chips: String = "[]",
    val chipsRef: String? = null,
    val archived: Boolean = false,
    val revision: Long = 0,
    val updatedAt: Long = System.currentTimeMillis(),
    val summary: String = "",
    val summaryThrough: Long = 0,
    val settings: String = "{}"
)
