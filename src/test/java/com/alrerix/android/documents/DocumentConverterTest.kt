package com.alrerix.android.documents

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * How the conversion service's answers become what the user is told and whether a retry may help:
 * charged recognitions are never reported as plain failures, and a cut connection during a
 * commit is an interruption, not "offline".
 */
class DocumentConverterTest {
    @Test
    fun serviceErrorsMapToTheirReasons() {
        assertEquals(ConvertFailure.NoCredits, DocumentConverter.failureFor(402, ""))
        assertEquals(ConvertFailure.TooLarge, DocumentConverter.failureFor(413, ""))
        assertEquals(ConvertFailure.OcrUnavailable, DocumentConverter.failureFor(503, ""))
        assertEquals(ConvertFailure.Unsupported, DocumentConverter.failureFor(400, "{\"detail\":\"UNSUPPORTED format\"}"))
        assertEquals(ConvertFailure.Failed, DocumentConverter.failureFor(400, "bad request"))
        assertEquals(ConvertFailure.Failed, DocumentConverter.failureFor(500, "Unsupported"))

        // A 409 tells a conversion still running from one already paid for.
        val running = "{\"detail\":{\"status_path\":\"/v1/ops/1\",\"status\":\"dispatched\"}}"
        val done = "{\"detail\":{\"status_path\":\"/v1/ops/1\",\"status\":\"done\"}}"
        assertEquals(ConvertFailure.Pending, DocumentConverter.failureFor(409, running))
        assertEquals(ConvertFailure.NotReplayable, DocumentConverter.failureFor(409, done))
        assertEquals(ConvertFailure.Conflict, DocumentConverter.failureFor(409, "{\"detail\":{\"status\":\"done\"}}"))
        assertEquals(ConvertFailure.Conflict, DocumentConverter.failureFor(409, "not json"))
    }

    @Test
    fun onlyAnUnreachableServerIsOfflineDuringACommit() {
        assertEquals(ConvertFailure.Interrupted, DocumentConverter.ioFailure("commit", SocketTimeoutException()))
        assertEquals(ConvertFailure.Offline, DocumentConverter.ioFailure("commit", UnknownHostException()))
        assertEquals(ConvertFailure.Offline, DocumentConverter.ioFailure("estimate", IOException("reset")))
    }

    @Test
    fun retriesAreOfferedOnlyWhereTheyCanHelp() {
        assertTrue(ConvertException(ConvertFailure.Conflict).final)
        assertTrue(ConvertException(ConvertFailure.Empty).final)
        assertFalse(ConvertException(ConvertFailure.Interrupted).final)
        assertFalse(ConvertException(ConvertFailure.Offline).final)
        // The request id is appended only to the not-replayable sentence.
        assertTrue(ConvertException(ConvertFailure.NotReplayable).text("req-7").endsWith(" req-7"))
        assertFalse(ConvertException(ConvertFailure.Failed, "detail").text("req-7").contains("req-7"))
    }

    @Test
    fun recognitionIsCutToWhatTheCreditsPay() {
        val json = "{\"kind\":\"pdf\",\"text\":\"\",\"rich_html\":null,\"pages\":4,\"needs_ocr\":true," +
            "\"ocr_pages\":4,\"title\":\"Scan\",\"estimated_credits\":10,\"credits_remaining\":null}"
        val estimate = DocumentConverter.parse(json)
        assertTrue(estimate.needsOcr)
        assertNull(estimate.richHtml)
        assertNull(estimate.creditsRemaining)
        assertEquals(10, estimate.estimatedCredits)
        // 10 credits for 4 pages is 2.5 a page: 7 credits pay for 2 pages, which cost 5.
        assertEquals(2, DocumentConverter.partialPages(10, 4, 7))
        assertEquals(0, DocumentConverter.partialPages(10, 4, 0))
        assertEquals(4, DocumentConverter.partialPages(10, 4, 100))
        assertEquals(5, DocumentConverter.creditsFor(10, 4, 2))
        assertEquals(10, DocumentConverter.creditsFor(10, 4, 9))
    }
}
