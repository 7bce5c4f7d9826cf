package com.alrerix.android.overlay

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The clipboard history's rules: a copy of the same text moves up instead of repeating, pinned
 * texts outlive the month the others are kept, and each account sees only its own copies.
 */
@RunWith(RobolectricTestRunner::class)
class ClipboardHistoryTest {
    private val root = File(ApplicationProvider.getApplicationContext<Application>().noBackupFilesDir, "clips")

    @Test
    fun copiesAreKeptPerAccountDedupedAndPinnedOnesOutliveTheMonth() {
        var now = 1_000L
        val history = ClipboardHistory(root) { now }
        history.record("a", "hola", ClipKind.COPIED)
        history.record("a", "old", ClipKind.COPIED)
        now += 1
        history.record("a", "hola", ClipKind.DICTATED)
        history.record("a", "   ", ClipKind.COPIED)
        assertEquals(listOf("hola" to ClipKind.DICTATED, "old" to ClipKind.COPIED), history.entries.value.map { it.text to it.kind })

        // A pinned text is not recorded again, not even as a fresh sighting.
        history.pin("a", history.entries.value.first().id)
        assertFalse(history.recordIfNew("a", "hola", ClipKind.COPIED))

        history.record("b", "theirs", ClipKind.COPIED)
        assertEquals(listOf("theirs"), history.entries.value.map { it.text })

        now += ClipboardHistory.RETENTION_MS
        val reopened = ClipboardHistory(root) { now }
        reopened.load("a")
        assertEquals(listOf("hola"), reopened.entries.value.map { it.text })
    }
}
