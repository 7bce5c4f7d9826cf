/*
 * Restores a trashed card by delegating to FlowsTrash with the card kind.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.flows.FlowsTrash

internal suspend fun restoreCard(context: Context, entry: TrashEntry) {
    FlowsTrash.restore(context, "card", entry.id)
}
