/*
 * Loads the account's graph through its repository and fetches its vault list, both on IO,
 * returning them as a pair.
 */
package com.alrerix.android.graph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pull the graph + its vault list on the IO dispatcher. */
internal suspend fun loadGraph(
    model: GraphViewModel,
    current: String
): Pair<GraphLoad, GraphInput?> =
    withContext(Dispatchers.IO) {
        GraphRepository(AccountGraphRemote(model.ctx, current)).load() to model.vaults(current)
    }
