/*
 * Screen state for the job and trash lists; now defaults to the clock time at construction.
 */
package com.alrerix.android.ui

data class ActivityScreenModel(
    val jobs: List<ActivityJob> = emptyList(),
    val trash: List<TrashEntry> = emptyList(),
    val now: Long = System.currentTimeMillis(),
    val flowsLoading: Boolean = false,
    val flowsFailed: String? = null,
    val loadFailed: String? = null,
    val clips: Int = 0,
)
