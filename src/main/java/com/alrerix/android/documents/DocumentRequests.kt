/*
 * The shared slot through which any screen asks the documents host for a file, folder or Drive
 * pick, and the published Drive connection state. Both properties are Compose snapshot state, so
 * DocumentsHost recomposes and launches the matching picker when a request lands.
 */
package com.alrerix.android.documents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Pending pick requests for [DocumentsHost], and whether Google Drive is connected. */
object DocumentRequests {
    /** The request waiting for the host; the host clears it before launching. */
    var request by mutableStateOf<DocRequest?>(null)

    /** True once a Drive authorization is remembered on this phone. */
    var driveConnected by mutableStateOf(false)
}
