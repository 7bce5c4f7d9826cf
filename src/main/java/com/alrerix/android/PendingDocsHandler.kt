/*
 * Hands pending document Uris and their origin to DocumentsViewModel, then clears them, with no
 * sign-in check.
 */
package com.alrerix.android

import com.alrerix.android.documents.DocumentsViewModel

class PendingDocsHandler(
    private val activity: MainActivity,
    private val docs: DocumentsViewModel,
) {
    fun run() {
        activity.pendingDocs?.let { (uris, origin) ->
            docs.receive(uris, origin)
            activity.pendingDocs = null
        }
    }
}
