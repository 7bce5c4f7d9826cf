/*
 * Shows a half-height sheet for a capture item, titled by the current capture page, whose back
 * button sends "back" through the action callback.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.RepeatedFiles

@Composable
private fun TranscriptionSheet(
    item: CaptureItem?,
    state: CaptureViewState,
    action: (String) -> Unit,
    change: (String, String) -> Unit,
    busy: Boolean = false,
    repeat: RepeatedFiles.Earlier? = null,
    noteTitles: Map<String, String> = emptyMap(),
) {
    val palette = LocalNotesPalette.current
    val page = state.page
    // Link and Retranscribe pages get their own titles, and every other page falls back to the
    // File label.
    val title = when (page) {
        CapturePage.Link -> UiLabel.Link
        CapturePage.Retranscribe -> UiLabel.Retranscribe
        else -> UiLabel.File
    }.ct()
    // A null item becomes an empty list, and only a true result counts as separating here.
    val separating = recordingSeparates(state, listOfNotNull(item))
    val separatingHere = separating == true
    // A file that is still being separated only blocks when the recording does not separate
    // and the item's metadata marks an open job.
    val blockedForRecording = if (state.page == CapturePage.File && item != null && item.stillSeparating) {
        separating == false && item.meta.optBoolean("openJob")
    } else {
        // On other pages, or with no item or an item not still separating, blocking follows the
        // recording-wide result.
        separatingHere
    }
    // Keyed on action, so the back lambda keeps its identity across recompositions until the
    // callback changes.
    val back = remember(action) { { action("back") } }
    HalfSheet(
        title = title,
        onBack = back,
        dragTokenSheetHasContent = true,
    ) {
    }
}
