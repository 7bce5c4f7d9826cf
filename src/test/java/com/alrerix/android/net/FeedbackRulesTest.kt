package com.alrerix.android.net

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The feedback send rules: a retry after a failed send reuses what was already uploaded,
 * and a draft the backend already has is not submitted again.
 */
class FeedbackRulesTest {
    private val where = FeedbackClient.Where("1.0", "android", "user-menu", "dictate", "paper", "light", "en")

    /** The backend: records every call, refuses the second picture once and fails the first submit. */
    private class Backend : FeedbackClient.Convex {
        val calls = mutableListOf<String>()
        var receipt: String? = null
        var submitted: JSONObject? = null
        private var refuse = true
        private var fail = true
        override fun call(kind: String, path: String, args: JSONObject): String? {
            calls += path
            return when (path) {
                "feedback:receipt" -> receipt
                "feedbackActions:uploadLog" -> "log-${calls.size}"
                "feedbackActions:uploadImage" -> if (refuse && calls.count { it == path } == 2) {
                    refuse = false
                    throw ConvexClient.ConvexException("too fast")
                } else "img-${calls.size}"
                else -> if (fail) { fail = false; throw IllegalStateException("offline") } else null.also { submitted = args }
            }
        }
    }

    @Test
    fun aRetryResumesAndAReceivedDraftIsNotSentAgain() {
        val backend = Backend()
        val draft = FeedbackClient.Draft("The export button is hidden", "report")
        val pictures = listOf(1, 2, 3).map { FeedbackClient.Picture("p$it", byteArrayOf(it.toByte())) }
        val attachment = FeedbackClient.Attachment()
        fun send() = FeedbackClient.send(backend, draft, pictures, true, { "log" }, where, attachment) { "slow down" }
        runCatching { send() }
        // The log and the first picture went up; the refused picture and the one after it did not.
        assertEquals(listOf("feedback:receipt", "feedbackActions:uploadLog", "feedbackActions:uploadImage", "feedbackActions:uploadImage", "feedback:submit"), backend.calls)
        assertNull(pictures[2].uploadedId)

        backend.calls.clear()
        assertEquals(FeedbackClient.Sent(0, 3, ""), send())
        // The retry uploads only the two missing pictures and binds everything to the report.
        assertEquals(listOf("feedback:receipt", "feedbackActions:uploadImage", "feedbackActions:uploadImage", "feedback:submit"), backend.calls)
        assertEquals("log-2", backend.submitted!!.getString("attachmentId"))
        assertEquals(3, backend.submitted!!.getJSONArray("imageIds").length())

        backend.calls.clear()
        backend.receipt = "r-1"
        assertEquals(FeedbackClient.Sent(0, 3, ""), send())
        assertEquals(listOf("feedback:receipt"), backend.calls)
    }

    @Test
    fun aLongSuggestedDetailKeepsTheDraftWithinTheLimit() {
        val draft = FeedbackClient.Draft("The export button is hidden").suggested("detail ".repeat(1000), "report")
        assertEquals(FeedbackClient.MAX_TEXT, draft.text.length)
    }
}
