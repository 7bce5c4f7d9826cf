/*
 * Clears the archive choice's busy flag, writing state only when the flag is set.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

internal fun captureHostClearBusy(archive: MutableState<ArchiveChoice?>) {
    if (archive.value?.busy == true) {
        archive.value = archive.value?.copy(busy = false)
    }
}
