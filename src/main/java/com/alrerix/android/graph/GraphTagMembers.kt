package com.alrerix.android.graph

/**
 * What a tag attaches, counted by kind. This is what the detail overlay names.
 */
data class GraphTagMembers(val notes: Int = 0, val tasks: Int = 0, val cards: Int = 0) {
    /** Sum of all attached members. */
    val total: Int get() = notes + tasks + cards
}
