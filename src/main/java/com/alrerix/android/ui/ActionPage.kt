package com.alrerix.android.ui

/** One resolved page of library actions: the action [groups] in order, whether
 *  a back footer is shown, whether a More box is shown, the trailing actions
 *  parked in that box, and whether the page was split. */
data class ActionPage(
    val groups: List<List<LibraryAction>>,
    val back: Boolean = false,
    val more: Boolean = false,
    /** Trailing page actions parked in the More box, in page order. */
    val tail: List<LibraryAction> = emptyList(),
    val split: Boolean = false,
) {
    /** Total row cost — actions in groups, the tail actions, and the More box row. */
    val rows: Int get() = groups.sumOf { it.size } + tail.size + (if (more) 1 else 0)
}
