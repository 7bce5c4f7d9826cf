/*
 * Sheets the activity screen can show, set through ActivityState.sheet.
 */
package com.alrerix.android.ui

enum class ActivitySheet {
    None,
    Menu,
    Filters,
    Detail,
    Purge,
    Confirm,
    Trash,
}
