package com.alrerix.android.local

/** A local change that cannot sync yet. */
data class StuckChange(
    /** The change's operation id. */
    val operationId: String,
    /** Entity type of the change. */
    val type: String,
    val entityId: String,
    /** Human-readable label. */
    val name: String,
    /** True when the change is a creation. */
    val creation: Boolean,
    /** True when the change is being retried. */
    val retrying: Boolean,
    /** How many changes are still ahead of this one. */
    val waiting: Int,
)
