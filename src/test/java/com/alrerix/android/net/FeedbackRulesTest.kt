package com.alrerix.android.net

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The feedback send rules behind J23: a retry after a failed picture reuses what was already uploaded,
 * and a draft the backend already has is not submitted again.
 */
class FeedbackRulesTest {
    private val where = FeedbackClient.Where("1.0", "android", "user-menu", "dictate", "paper", "light", "en")

    /** The backend: records every call and refuses the second picture once. */
    private class Backend : FeedbackClient.Convex {
        val calls = mutableListOf<String>()
        var receipt: String? = null
        var refuse = 1
        var submitted: JSONObject? = null
        override fun call(kind: String, path: String, args: JSONObject): String? {
            calls += path
            return when (path) {
                "feedback:receipt" -> receipt
                "feedbackActions:uploadLog" -> "log-1"
                "feedbackActions:uploadImage" -> if (calls.count { it == path } == 2 && refuse-- > 0) {
                    throw ConvexClient.ConvexException("too fast", data = JSONObject().put("code", "FEEDBACK_IMAGES_TOO_FAST"))
                } else "img-${calls.size}"
                else -> null.also { submitted = args }
            }
        }
    }

    @Test
    fun aRetryResumesAndAReceivedDraftIsNotSentAgain() {
        val backend = Backend()
        val draft = FeedbackClient.Draft("The export button is hidden", "report")
        val pictures = listOf(1, 2, 3).map { FeedbackClient.Picture("p$it", byteArrayOf(it.toByte())) }
        val attachment = FeedbackClient.Attachment()
        val sent = FeedbackClient.send(backend, draft, pictures, true, { "log" }, where, attachment) { "slow down" }
        // The second picture failed, so the third was only counted; the report still went out.
        assertEquals(FeedbackClient.Sent(2, 3, "slow down"), sent)
        assertEquals("log-1", backend.submitted!!.getString("attachmentId"))
        assertEquals(1, backend.submitted!!.getJSONArray("imageIds").length())
        assertNull(pictures[1].uploadedId)

        // The same draft again: nothing is uploaded twice, and a kept receipt stops a second submit.
        backend.calls.clear()
        backend.submitted = null
        backend.receipt = "r-1"
        assertEquals(FeedbackClient.Sent(0, 3, ""), FeedbackClient.send(backend, draft, pictures, true, { "log" }, where, attachment) { "" })
        assertEquals(listOf("feedback:receipt"), backend.calls)
        assertNull(backend.submitted)
    }
}
