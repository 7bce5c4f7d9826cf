/*
 * With a requested folder id present, switches to the Notes tab with global search and activity
 * hidden, and closes the open note except on tablets.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

fun resetNotesOnFolderRequest(
    viewModel: AppViewModel,
    tablet: Boolean,
    globalSearch: MutableState<Boolean>,
    activityVisible: MutableState<Boolean>,
    tab: MutableState<Tab>,
) {
    if (viewModel.requestedFolderId == null) return
    globalSearch.value = false
    activityVisible.value = false
    tab.value = Tab.Notes
    if (!tablet) viewModel.closeNote()
}
