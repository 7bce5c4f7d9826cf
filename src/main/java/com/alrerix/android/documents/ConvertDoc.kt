/*
 * Forwards every flag and destination unchanged to convertNow.
 */
package com.alrerix.android.documents

suspend fun DocumentsViewModel.convertDoc(
    doc: IncomingDoc, interactive: Boolean, force: Boolean, into: String?, delivery: String,
) {
    convertNow(doc, interactive, force, into, delivery)
}
