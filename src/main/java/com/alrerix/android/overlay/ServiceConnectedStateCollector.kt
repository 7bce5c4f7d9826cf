/*
 * Flow collector that turns every state emission into a focus refresh.
 */
package com.alrerix.android.overlay

import kotlinx.coroutines.flow.FlowCollector

/**
 * Refreshes the service's focus state on every companion state change.
 */
internal class ServiceConnectedStateCollector(
    private val service: FieldFocusAccessibilityService,
) : FlowCollector<CompanionState> {
    /**
     * The emitted value is ignored, so repeated states still trigger a refresh.
     */
    override suspend fun emit(value: CompanionState) {
        service.refreshFocusState()
    }
}
