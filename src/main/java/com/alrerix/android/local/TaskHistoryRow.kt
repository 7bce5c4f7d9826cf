/*
 * Holds one entry of a task's local history: when it happened, what kind of change it was, the
 * JSON snapshot written with it and the body it referred to.
 */
package com.alrerix.android.local

data class TaskHistoryRow(
    val scope: AccountScope,
    val id: String,
    val taskId: String,
    val at: Long,
    val kind: String,
    val snapshot: String,
    val bodyRef: String,
)
