/*
 * Restores a trashed flow through FlowsTrash, passing the flow kind and entry id.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.flows.FlowsTrash

internal suspend fun restoreFlow(context: Context, entry: TrashEntry) {
    FlowsTrash.restore(context, "flow", entry.id)
}
