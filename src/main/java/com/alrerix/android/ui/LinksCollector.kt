/*
 * Collects a flow of entity link lists into a produceState holder, so each new list replaces the
 * previous value outright.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/** Pushes each emitted link list into the produced state. */
private class LinksCollector(
    private val scope: ProduceStateScope<List<EntityLink>>,
) : FlowCollector<List<EntityLink>> {
    override suspend fun emit(value: List<EntityLink>) {
        scope.value = value
    }
}
