package com.alrerix.android.documents

import android.net.Uri

/**
 * Builds an IncomingDoc for each of [uris] not already in [own].
 */
internal fun DocumentsViewModel.describeNewDocs(uris: List<Uri>, own: List<Uri>): List<IncomingDoc> = (uris - own.toSet()).map { describe(it) }
