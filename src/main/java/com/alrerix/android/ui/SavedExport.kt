/*
 * Groups a saved export's Uri with its name and MIME type.
 */
package com.alrerix.android.ui

import android.net.Uri

data class SavedExport(
    val uri: Uri,
    val name: String,
    val mime: String,
)
