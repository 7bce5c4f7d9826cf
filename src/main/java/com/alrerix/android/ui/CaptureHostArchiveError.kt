/*
 * Reports an archive import error via setError and clears the busy flag; a null choice stays null.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.media.ArchiveImport

internal fun captureHostArchiveError(
    vm: AppViewModel,
    e: ArchiveImport.ArchiveError,
    archive: MutableState<ArchiveChoice?>
) {
    vm.setError(e.message)
    archive.value = archive.value?.copy(busy = false)
}
