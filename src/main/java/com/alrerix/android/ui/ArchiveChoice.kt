package com.alrerix.android.ui

import android.net.Uri
import com.alrerix.android.media.ArchiveImport

/** An opened archive with its [ArchiveImport.Listing] and the entries chosen from it (all by default). */
data class ArchiveChoice(
    val uri: Uri,
    val name: String,
    val listing: ArchiveImport.Listing,
    val chosen: Set<Int> = listing.entries.map { it.index }.toSet(),
    val busy: Boolean = false,
)
