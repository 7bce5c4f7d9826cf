/*
 * With a note open, switches to the Notes tab and hides global search and activity; with no open
 * note it changes nothing.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

fun resetNotesOnOpenNote(
    viewModel: AppViewModel,
    globalSearch: MutableState<Boolean>,
    activityVisible: MutableState<Boolean>,
    tab: MutableState<Tab>,
) {
    if (viewModel.openNoteId == null) return
    globalSearch.value = false
    activityVisible.value = false
    tab.value = Tab.Notes
}
