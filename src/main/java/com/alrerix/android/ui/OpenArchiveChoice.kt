/*
 * Publishes a listed archive as the current Compose choice, unless its repository has since become
 * inactive.
 */
package com.alrerix.android.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.media.ArchiveImport
import kotlinx.coroutines.CoroutineScope

/** Shows the listed archive only if [repo] is still the active repository. */
internal fun CoroutineScope.selectArchive(
    repo: CaptureUiRepository,
    uri: Uri,
    name: String,
    listing: ArchiveImport.Listing,
    current: MutableState<ArchiveChoice?>,
) {
    // A stale result is dropped silently, leaving the previous choice as it was.
    if (!repo.active()) return
    current.value = ArchiveChoice(uri, name, listing)
}
