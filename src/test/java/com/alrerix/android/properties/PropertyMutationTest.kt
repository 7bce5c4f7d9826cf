/*
 * Checks three helpers that need no database: combinedPropertyChange picks an entity's property
 * writes out of outbox operations, propertyErrorCode decides which stored error an editor shows,
 * and reconciledStatus chooses a snapshot status from the queue and network state. The operation
 * helper fixes every outbox field except the id, type, sequence, attempt count and last error.
 */
package com.alrerix.android.properties

import com.alrerix.android.local.AccountScope
import com.alrerix.android.local.OutboxOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * How queued property writes read back to an open editor: which outbox operations count as
 * the entity's changes, which stored errors an editor shows, and the status reconciled once
 * nothing is queued.
 */
class PropertyMutationTest {
    /**
     * The scope values only fill the operation's fields; nothing is opened with them.
     */
    private val scope = AccountScope("user", "env", "epoch")

    /**
     * id is passed twice, and the second use comes back as the change's operationId.
     */
    private fun operation(id: String, type: String, sequence: Long, attempt: Int = 0, error: String? = null) =
        OutboxOperation(scope, id, type, "note:n1", "write", sequence, "{}", null, null, "[]", id, "device",
            attempt = attempt, lastError = error)

    @Test
    fun onlyPropertyWritesCountAsChangesInSequenceOrder() {
        // No other changes are passed in, so the result comes from the outbox operations alone.
        val changes = combinedPropertyChange(
            emptyList(),
            listOf(
                operation("b", "property", 2, attempt = 1, error = "offline"),
                operation("n", "note", 1),
                operation("a", "property", 1),
            ),
        )
        // The note operation is dropped, and a (sequence 1) comes before b (sequence 2) even
        // though b was listed first.
        assertEquals(listOf("a", "b"), changes.map { it.operationId })
        // The operation's attempt and lastError carry over to the change as attempts and
        // lastError.
        assertEquals(1, changes[1].attempts)
        assertEquals("offline", changes[1].lastError)
    }

    @Test
    fun locallySettledWritesShowNoError() {
        // Codes for writes settled on the device map to null, which shows no error; any other code
        // passes through unchanged.
        assertNull(PropertyMutationRepository.propertyErrorCode("corrected_locally"))
        assertNull(PropertyMutationRepository.propertyErrorCode("resolved_locally"))
        assertEquals("storage_full", PropertyMutationRepository.propertyErrorCode("storage_full"))
    }

    @Test
    fun reconciledStatusPutsFailuresAndWaitingBeforeLive() {
        // The defaults describe an online, cached snapshot with nothing queued or failed, so each
        // case changes only the inputs it tests.
        fun status(current: SnapshotStatus = SnapshotStatus.Cached, pending: Int = 0, permanent: Int = 0,
                   migrating: Boolean = false, network: Boolean = true) =
            PropertiesRepository.reconciledStatus(current, pending, permanent, migrating, network)
        // A permanent failure outranks both pending writes and migration.
        assertEquals(SnapshotStatus.NeedsAttention, status(permanent = 1, pending = 2, migrating = true))
        // Migration counts as queued, even with no network.
        assertEquals(SnapshotStatus.Queued, status(migrating = true, network = false))
        assertEquals(SnapshotStatus.Queued, status(pending = 1))
        // Pending writes with no network wait for a retry, while the same writes online are
        // Queued.
        assertEquals(SnapshotStatus.RetryWait, status(pending = 1, network = false))
        // Offline with nothing queued keeps what was known.
        assertEquals(SnapshotStatus.Cached, status(network = false))
        // Online, with nothing pending or failed, a Cached snapshot becomes Live.
        assertEquals(SnapshotStatus.Live, status())
    }
}
