/*
 * Deletes each already-written export by its URI, ignoring failures so the remaining deletes are
 * still tried.
 */
package com.alrerix.android.graph

import com.alrerix.android.ui.SavedExport

/** Best-effort deletion of the exports already written. */
internal fun deleteWrittenExports(written: ArrayList<SavedExport>, model: GraphViewModel) {
    for (export in written) runCatching { model.ctx.contentResolver.delete(export.uri, null, null) }
}
