/*
 * Replaces the stored snapshot, first checking the old one for unfinished turns whose done state
 * now shows a different thread.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantSnapshot

// Reports a turn that was in flight before and has since finished in another thread.
internal fun AssistantViewModel.applySnapshot(snapshot: AssistantSnapshot) {
    val inFlight = this.snapshot.operations.filter {
        it.kind == "turn" && it.state in listOf("pending", "sending", "waiting")
    }.map { it.id }.toSet()
    // With several matches, lastOrNull keeps the one nearest the list's end, so only its thread is
    // reported.
    val completedElsewhere = snapshot.operations.lastOrNull {
        it.id in inFlight && it.state == "done" && it.threadId != threadId
    }
    if (completedElsewhere != null) this.completedElsewhere = completedElsewhere.threadId
    // Assigned last because the in-flight ids must come from the previous snapshot.
    this.snapshot = snapshot
}
