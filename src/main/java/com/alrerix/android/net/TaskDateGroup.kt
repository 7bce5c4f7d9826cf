/*
 * Holds one group of task items under a bucket key, label and accent flag.
 */
package com.alrerix.android.net

data class TaskDateGroup(
    val bucket: String,
    val label: String,
    val accent: Boolean,
    val items: List<TaskItem>,
)
