/*
 * Waits for any earlier job, shows a localized busy message, and passes convert (the retry) and
 * convertNow (the work) to guarded for the document.
 */
package com.alrerix.android.documents

import com.alrerix.android.flows.tr
import kotlinx.coroutines.Job

internal suspend fun DocumentsViewModel.convertJob(
    previous: Job?,
    doc: IncomingDoc,
    interactive: Boolean,
    force: Boolean,
    into: String?,
    delivery: String,
) {
    // Joining first keeps two conversions from running at once.
    previous?.join()
    busy = tr("Convirtiendo {0}…", "Converting {0}…", doc.name)
    guarded(doc, { convert(doc, interactive, force, into, delivery) }, { convertNow(doc, interactive, force, into, delivery) })
    busy = null
}
