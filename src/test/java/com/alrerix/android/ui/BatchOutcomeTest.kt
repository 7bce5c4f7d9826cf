/*
 * Tests the top-level batchFile, batchProgress, batchExportText and batchAsk against
 * CaptureUiSnapshot values built by item and op. batchFile turns one capture id into a BatchFile
 * of id, outcome and reason, or null. batchProgress counts the listed ids and the done ones among
 * them. batchExportText and batchAsk read that progress together with the same snapshot.
 */
package com.alrerix.android.ui

import android.app.Application
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.local.CaptureRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * How the batch screen reads each file of a run from the local snapshot: the outcome of its
 * latest transcribe and deliver operations, what counts as finished, and what the batch offers to
 * export and to ask across.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class BatchOutcomeTest {
    /**
     * Each item is a "FILE" row titled "File " plus its id, holding the given transcript text. By
     * default it is in state "SAVED", with no pause and empty metadata.
     */
    private fun item(id: String, text: String = "", state: String = "SAVED", pause: String? = null, meta: String = "{}") =
        CaptureItem(CaptureRow(id, "me", "FILE", "File $id", 1L, state = state, pause = pause, metadata = meta), text)

    /**
     * The operation id joins capture, command and state, so op("retried", "transcribe", "failed")
     * gets the id "retried-transcribe-failed" and does not collide with its "result_saved"
     * counterpart.
     */
    private fun op(capture: String, command: String, state: String, error: String? = null) =
        CaptureOperation("$capture-$command-$state", "me", capture, command, "{}", "h", state, error = error)

    @Test
    fun eachFileTakesItsOutcomeFromItsLatestOperationsInBranchOrder() {
        val snapshot = CaptureUiSnapshot(
            items = listOf(
                item("cancelled", pause = "CANCELLED"),
                item("retried", "text"),
                item("silent"),
                item("stuck", "text"),
                item("done", "text"),
                item("delivering", "text"),
            ),
            operations = listOf(
                // Cancelling wins over a failure of the same file.
                op("cancelled", "transcribe", "failed", "offline"),
                // A retried transcription replaces the earlier failure.
                op("retried", "transcribe", "failed", "offline"),
                op("retried", "transcribe", "result_saved"),
                op("silent", "transcribe", "acknowledged"),
                op("stuck", "transcribe", "acknowledged"),
                op("stuck", "deliver", "delivery_pending"),
                op("done", "transcribe", "acknowledged"),
                op("delivering", "transcribe", "acknowledged"),
                op("delivering", "deliver", "sending"),
            ),
        )
        // The CANCELLED pause gives Canceled with no reason, even though a failed transcribe with
        // "offline" exists.
        assertEquals(BatchFile("cancelled", BatchOutcome.Canceled, null), batchFile("cancelled", snapshot))
        // result_saved is listed after the failure, counts as the latest, and gives Done.
        assertEquals(BatchOutcome.Done, batchFile("retried", snapshot)?.outcome)
        // An acknowledged transcribe with empty text gives NoSpeech.
        assertEquals(BatchOutcome.NoSpeech, batchFile("silent", snapshot)?.outcome)
        // Text is present but the deliver operation is still delivery_pending, so the file fails
        // with the reason "delivery".
        assertEquals(BatchFile("stuck", BatchOutcome.Failed, "delivery"), batchFile("stuck", snapshot))
        assertEquals(BatchOutcome.Done, batchFile("done", snapshot)?.outcome)
        // A deliver still "sending" keeps the file Pending.
        assertEquals(BatchOutcome.Pending, batchFile("delivering", snapshot)?.outcome)
        // An id that is not among the items gives null.
        assertNull(batchFile("missing", snapshot))
    }

    @Test
    fun aFailedFileKeepsItsStoredReasonAndARowErrorWithoutOperationsFails() {
        val snapshot = CaptureUiSnapshot(
            items = listOf(item("failed"), item("broken", state = "ERROR"), item("old", "text", state = "COMPLETED")),
            operations = listOf(op("failed", "transcribe", "failed", "offline")),
        )
        // The stored error "offline" is reported as the reason "network".
        assertEquals(BatchFile("failed", BatchOutcome.Failed, "network"), batchFile("failed", snapshot))
        // A row in state ERROR with no operations counts as Failed.
        assertEquals(BatchOutcome.Failed, batchFile("broken", snapshot)?.outcome)
        // A completed row with text and no operation left counts as done.
        assertEquals(BatchOutcome.Done, batchFile("old", snapshot)?.outcome)
    }

    @Test
    fun aFinishedRunExportsTheTextOfItsDoneFilesAndAsksAcrossThemOnlyFromTwo() {
        val snapshot = CaptureUiSnapshot(
            items = listOf(
                item("a", "First text "),
                item("b", "Second text", meta = """{"deliveredNote":"n1"}"""),
                item("c"),
            ),
            operations = listOf(
                op("a", "transcribe", "acknowledged"),
                op("b", "transcribe", "acknowledged"),
                op("c", "transcribe", "pending"),
            ),
        )
        // c's transcribe is only pending, so 2 of the 3 files are done.
        val running = batchProgress(listOf("a", "b", "c"), snapshot)
        assertEquals(3, running.total)
        assertEquals(2, running.done)
        // No export is offered while any listed file is unfinished.
        assertNull(batchExportText(running, snapshot))

        val finished = batchProgress(listOf("a", "b"), snapshot)
        // Each file becomes a heading from its title followed by its trimmed text ("First text "
        // loses its space), and the parts are joined by a "---" rule.
        assertEquals("# File a\n\nFirst text\n\n---\n\n# File b\n\nSecond text", batchExportText(finished, snapshot))
        val ask = batchAsk(finished, snapshot)
        // b has a deliveredNote, so it is passed as note n1. Only a is passed as a title-to-text
        // pair, with its text untrimmed.
        assertEquals(BatchAsk(listOf("File a", "File b"), listOf("n1"), listOf("File a" to "First text ")), ask)
        // A single done file gives null, since asking across files needs at least two.
        assertNull(batchAsk(batchProgress(listOf("a"), snapshot), snapshot))
    }
}
