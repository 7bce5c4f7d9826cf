/*
 * Splits shared items into media and other files, using the document type derived from each item's
 * name and MIME type; input order is kept in both lists.
 */
package com.alrerix.android.capture

import com.alrerix.android.documents.DocKind
import com.alrerix.android.documents.docType

data class SharedItems<T>(val media: List<T>, val files: List<T>) {
    companion object {
        inline fun <T> split(items: List<T>, describe: (T) -> Pair<String, String>): SharedItems<T> {
            val (media, files) = items.partition {
                val (name, mime) = describe(it)
                docType(name, mime).kind == DocKind.MEDIA
            }
            return SharedItems(media, files)
        }
    }
}
