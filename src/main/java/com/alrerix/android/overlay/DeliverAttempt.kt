/*
 * Records a copy of the process marked as delivery-attempted, with source and instruction cleared,
 * and returns it through the ref.
 */
package com.alrerix.android.overlay

import kotlin.jvm.internal.Ref

internal suspend fun CompanionRuntime.deliverAttempt(attempted: Ref.ObjectRef<CompanionProcess>, process: CompanionProcess) {
    attempted.element = process.copy(
        insertionAttempted = true,
        continuationSource = null,
        continuationInstruction = null
    )
    record(attempted.element)
}
