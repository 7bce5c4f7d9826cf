/*
 * Reads cached graph input on the IO dispatcher, applies it, then refreshes the model.
 */
package com.alrerix.android.graph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startLoad(token: Int, model: GraphViewModel, current: String) {
    val cached = withContext(Dispatchers.IO) { startCached(model, current) }
    // If generation changed during the read, this run stops without applying or refreshing.
    if (token != model.generation) return
    cached?.let { model.apply(it, true) }
    model.refresh()
}
