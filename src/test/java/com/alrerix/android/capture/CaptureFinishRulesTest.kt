/*
 * Rules the dictation and meeting jobs rest on once the recording stops: which finished capture is
 * delivered into which note, and which live turns a meeting chunk keeps.
 */
package com.alrerix.android.capture

import com.alrerix.android.capture.LiveMeetingLedger.Decision
import com.alrerix.android.capture.LiveMeetingLedger.Turn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureFinishRulesTest {
    private fun session(kind: CaptureKind, note: String?, anchor: String?) =
        CaptureSession("s1", "owner", kind, CaptureDestination(note, anchor), createdAt = 0L)

    @Test
    fun aFinishedCaptureIsDeliveredIntoItsOwnNoteWithTheKeptChoices() {
        val kept = JSONObject().put("note", "elsewhere").put("language", "es").put("folder", JSONObject.NULL)
        // The note the dictation was made for wins over a kept note; other choices are applied.
        assertEquals(
            """{"deliver":true,"note":"n1","language":"es"}""",
            CaptureService.finishPayload(session(CaptureKind.DICTATION, "n1", "android-note"), kept).toString(),
        )
        // Without a note of its own, a new note is asked for unless a choice names one.
        assertEquals("""{"deliver":true}""", CaptureService.finishPayload(session(CaptureKind.DICTATION, null, "android-note")).toString())
        assertEquals(
            "elsewhere",
            CaptureService.finishPayload(session(CaptureKind.MEETING, null, null), kept)!!.getString("note"),
        )
        // A dictation whose text goes somewhere other than a note delivers nothing.
        assertNull(CaptureService.finishPayload(session(CaptureKind.DICTATION, "n1", "bubble")))
    }

    @Test
    fun aChunkKeepsTheTurnsStartingInItOnceAcksFinalsAndPartialsReachItsEnd() {
        val ledger = LiveMeetingLedger()
        ledger.begin("a")
        ledger.audio(32_000)
        assertEquals(emptyList<Decision>(), ledger.sealed("a"))
        ledger.opened("b")
        ledger.audio(16_000)
        assertEquals(emptyList<Decision>(), ledger.final(0, 1_000, "hello"))
        ledger.partial(1_800, input = 1)
        // Acknowledged past the seam, but the finals do not reach it yet.
        assertEquals(emptyList<Decision>(), ledger.acked(40_000))
        // A turn running over the seam belongs to the chunk it started in; a partial still open
        // on the other input holds the chunk.
        assertEquals(emptyList<Decision>(), ledger.final(1_500, 2_500, "there"))
        assertEquals(
            listOf(
                Decision.Complete(
                    "a", "hello there yes",
                    listOf(Turn(0, 1_000, "hello"), Turn(1_500, 2_500, "there"), Turn(1_800, 2_200, "yes")),
                ),
            ),
            ledger.final(1_800, 2_200, "yes", input = 1),
        )
        // Closed before the next chunk was sealed: it falls back with what was heard, in its own times.
        ledger.final(2_600, 2_900, "next")
        assertEquals(emptyList<Decision>(), ledger.close())
        assertEquals(
            listOf(Decision.Fallback("b", heard = 8_000, text = "next", turns = listOf(Turn(600, 900, "next")))),
            ledger.sealed("b"),
        )
    }
}
