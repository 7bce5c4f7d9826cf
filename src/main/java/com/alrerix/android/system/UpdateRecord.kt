/*
 * Data class, so equality, hashCode and copy cover all four fields; snoozedUntil defaults to null.
 */
package com.alrerix.android.system

data class UpdateRecord(
    val version: String,
    val shownAt: Long,
    val shows: Int,
    val snoozedUntil: Long? = null,
)
