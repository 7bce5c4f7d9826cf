/*
 * Purges a trashed card through FlowsTrash, passing the card kind and entry id.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.flows.FlowsTrash

internal suspend fun purgeCard(context: Context, entry: TrashEntry) {
    FlowsTrash.purge(context, "card", entry.id)
}
