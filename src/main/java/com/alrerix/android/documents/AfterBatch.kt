/*
 * Waits for the previous job, then calls nextOcr; a completion notice appears only for
 * multi-document batches.
 */
package com.alrerix.android.documents

import com.alrerix.android.flows.tr
import kotlinx.coroutines.Job

suspend fun DocumentsViewModel.afterBatch(previous: Job?, count: Int) {
    previous?.join()
    // A null notice counts as no error, so it gets replaced.
    if (count > 1 && notice?.error != true) {
        notice = DocNotice(
            tr("Listo. Las notas están en Notas.", "Done. The notes are in Notes."),
        )
    }
    nextOcr()
}
