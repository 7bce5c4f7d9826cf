/*
 * Writes the loaded result's input to the graph cache for the given account, off the main thread.
 */
package com.alrerix.android.graph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Caches the loaded graph input for the account. */
internal suspend fun writeGraphCache(model: GraphViewModel, current: String, result: GraphLoad) {
    withContext(Dispatchers.IO) { GraphCache.write(model.ctx, current, result.input) }
}
