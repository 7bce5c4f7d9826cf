/*
 * Lists the kinds of trashable items, each with an icon name.
 */
package com.alrerix.android.ui

enum class TrashType(val icon: String) {
    NOTE("description"),
    TASK("task_alt"),
    CARD("view_kanban"),
    FLOW("dashboard"),
    FOLDER("folder"),
    RECORDING("mic"),
}
