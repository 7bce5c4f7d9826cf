/*
 * Marks the id as downloading, then launches the export launcher with Alrerix.mp3 as its input.
 */
package com.alrerix.android.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal fun captureHostAction44(
    id: String,
    export: ManagedActivityResultLauncher<String, Uri?>,
    downloading: MutableState<String?>
) {
    downloading.value = id
    export.launch("Alrerix.mp3")
}
