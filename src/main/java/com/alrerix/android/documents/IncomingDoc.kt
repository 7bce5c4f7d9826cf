/*
 * Describes a document handed over by URI, deriving its type from name and MIME and its title from
 * the name's stem.
 */
package com.alrerix.android.documents

import android.net.Uri

data class IncomingDoc(
    val id: String,
    val uri: Uri,
    val name: String,
    val mime: String?,
    val size: Long,
) {
    val type: DocType get() = docType(name, mime)

    /** File name minus extension, or the whole name when that is blank. */
    val title: String get() {
        val stem = name.substringBeforeLast('.').trim()
        return stem.ifBlank { name }
    }
}
