/*
 * One recorded change, with its before and after values and its undone flag.
 */
package com.alrerix.android.local

data class LibraryHistory(
    val id: Long = 0,
    val before: String,
    val after: String,
    val undone: Boolean = false,
)
