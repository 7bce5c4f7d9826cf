/*
 * Purges a trashed flow through FlowsTrash using the flow kind and entry id.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.flows.FlowsTrash

internal suspend fun purgeFlow(context: Context, entry: TrashEntry) {
    FlowsTrash.purge(context, "flow", entry.id)
}
