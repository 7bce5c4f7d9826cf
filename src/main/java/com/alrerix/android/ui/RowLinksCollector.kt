/*
 * Collects per-row link maps keyed by string into produced state. Each emitted map wholly replaces
 * the previous one and is not merged with earlier entries.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/** Pushes each emitted per-row link map into the produced state. */
private class RowLinksCollector(
    private val scope: ProduceStateScope<Map<String, List<EntityLink>>>,
) : FlowCollector<Map<String, List<EntityLink>>> {
    override suspend fun emit(value: Map<String, List<EntityLink>>) {
        scope.value = value
    }
}
