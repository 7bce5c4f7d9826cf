/*
 * Deletes every export in the list by URI; a failed delete is swallowed and the loop continues.
 */
package com.alrerix.android.graph

import com.alrerix.android.ui.SavedExport

/** Best-effort deletion of the exports already written. */
internal fun deleteWrittenExportsSecond(written: ArrayList<SavedExport>, model: GraphViewModel) {
    for (export in written) runCatching { model.ctx.contentResolver.delete(export.uri, null, null) }
}
