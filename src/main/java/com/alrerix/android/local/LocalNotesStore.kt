/*
 * Selects the unresolved, unacknowledged note operations of each note with an operation waiting
 * for a person.
 */
package com.alrerix.android.local

// Pending note operations, grouped by note, for every note that has an
// operation waiting for a person.
fun stuckFrom(rows: List<OutboxOperation>): Map<String, List<OutboxOperation>> = rows
    .filter { it.entityType == "note" && it.lastError != "resolved_locally" && it.state != "acknowledged" }
    .let { pending ->
        val ids = pending
            .filter { LocalNotesStore.waitsForPerson(it) }
            .map { it.entityId }
            .toSet()
        // All pending operations of such a note are returned, not only the ones that wait.
        pending.filter { it.entityId in ids }.groupBy { it.entityId }
    }
