/*
 * Reads cached graph input and adds the vault input, or an empty one when there is none; returns
 * null when nothing is cached.
 */
package com.alrerix.android.graph

internal suspend fun startCached(model: GraphViewModel, current: String) =
    GraphCache.read(model.ctx, current)?.plus(model.vaults(current) ?: GraphInput())
