/*
 * Links a numeric history entry id to its stored body reference.
 */
package com.alrerix.android.local

data class HistoryBody(
    val historyId: Long,
    val bodyRef: String,
)
