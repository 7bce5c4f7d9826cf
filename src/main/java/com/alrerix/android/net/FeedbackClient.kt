/*
 * Sends a feedback draft to a Convex backend through the narrow Convex seam, and maps the
 * backend's feedback error codes to string resources. send first asks for a receipt keyed by the
 * draft's JSON, then uploads the log, then each picture, and finally calls the submit mutation
 * with the ids it has gathered. The caller owns the Attachment and Picture objects and passes the
 * same ones back on a retry, because send writes each upload id into them. Draft gives the
 * persisted form that the receipt query and submit both start from.
 */
package com.alrerix.android.net

import androidx.annotation.StringRes
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The submission protocol behind the feedback form. One flow: the log is
 * optionally uploaded first, pictures next, then the submit mutation binds
 * both with the text. Every already-done step persists (the attachment id,
 * each uploaded picture), so a retry resumes where it stopped instead of
 * re-uploading everything.
 */
object FeedbackClient {
    /** Most pictures attached to one report. */
    const val IMAGES_PER_REPORT = 3

    /** Characters of log sent with a report. */
    const val LOG_CHARS = 16000

    /** Longest feedback text. */
    const val MAX_TEXT = 4000

    /** Narrow seam over [ConvexClient]. */
    fun interface Convex {
        /**
         * kind is the Convex function type, here "query", "action" or "mutation", and the String
         * result is used as the returned id or receipt.
         */
        fun call(kind: String, path: String, args: JSONObject): String?
    }

    /** Holds the uploaded log's id across retries. */
    class Attachment {
        var id: String? = null
    }

    /**
     * uploadedId stays null until an upload returns an id; send skips pictures whose id is already
     * set.
     */
    class Picture(val key: String, val bytes: ByteArray, var uploadedId: String? = null)

    /** The context sent along with a report. */
    data class Where(
        val version: String,
        val system: String,
        val surface: String,
        val page: String,
        val skin: String,
        val theme: String,
        val language: String,
    )

    /** What was skipped, so the screen can name the how-many and the why. */
    data class Sent(val skipped: Int, val total: Int, val reason: String)

    /** The draft's persistence shape. */
    data class Draft(val text: String = "", val kind: String = "idea", val requestId: String = UUID.randomUUID().toString()) {
        /**
         * The requestId goes into both the receipt query and the submit arguments, so it must
         * survive persistence for a retry to find an earlier submission.
         */
        fun json(): JSONObject = JSONObject().put("requestId", requestId).put("kind", kind).put("text", text)

        companion object {
            // Malformed JSON or a missing text or requestId makes getString throw, and runCatching
            // turns that into null.
            fun parse(raw: String?): Draft? = runCatching {
                if (raw == null) return null
                val obj = JSONObject(raw)
                val text = obj.getString("text")
                // Any kind other than "report", including a missing one, is read back as "idea".
                val kind = if (obj.optString("kind") == "report") "report" else "idea"
                val requestId = obj.getString("requestId")
                Draft(text, kind, requestId)
            }.getOrNull()
        }

        /**
         * Appends the suggested detail unless it is blank or already present,
         * and sets the kind.
         */
        fun suggested(detail: String, kind: String): Draft {
            val bounded = detail
            // The detail is matched as a substring, so calling this twice with the same detail
            // appends it only once.
            val next = if (bounded.isNotBlank() && bounded !in text) {
                // Only the appended detail is cut to fit; text the person typed is never shortened.
                if (text.isBlank()) bounded.take(MAX_TEXT) else "$text\n\n$bounded".take(maxOf(MAX_TEXT, text.length))
            } else {
                text
            }
            // Every kind except "idea" becomes "report". The requestId falls back to its default,
            // so the result gets a fresh UUID.
            return Draft(next, if (kind == "idea") "idea" else "report")
        }
    }

    /** One complete send attempt. */
    fun send(
        convex: Convex,
        draft: Draft,
        pictures: List<Picture>,
        includeLog: Boolean,
        log: () -> String,
        where: Where,
        attachment: Attachment,
        imageReason: (ConvexClient.ConvexException) -> String,
    ): Sent {
        // An existing receipt means this draft was already submitted, so
        // nothing is uploaded or submitted again.
        val prior = convex.call("query", "feedback:receipt", draft.json())
        // A persisted attachment id is reused; the log is uploaded only once.
        if (prior == null && includeLog && attachment.id == null) {
            val logReceipt =
                convex.call(
                    "action",
                    "feedbackActions:uploadLog",
                    JSONObject().put("consent", true).put("text", TechLog.fit(log(), LOG_CHARS)),
                )
            // A null result leaves the id unset, so the next attempt uploads the log again.
            attachment.id = logReceipt
        }
        // After the first failed upload, the remaining pictures are skipped.
        var skipReason = ""
        var skipped = 0
        if (prior == null) {
            for (picture in pictures) {
                // A picture uploaded in an earlier attempt is neither sent again nor counted as
                // skipped.
                if (picture.uploadedId != null) continue
                // Once one upload has failed, the later pending pictures are only counted. With
                // three pending pictures and a failure on the second, skipped ends at 2 and the
                // reason comes from the second.
                if (skipReason.isNotEmpty()) {
                    skipped += 1
                    continue
                }
                try {
                    // The picture is sent as Base64 text under a "$bytes" key inside the bytes
                    // argument.
                    val bytes = JSONObject().put("\$bytes", Base64.getEncoder().encodeToString(picture.bytes))
                    val imageReceipt =
                        convex.call("action", "feedbackActions:uploadImage", JSONObject().put("bytes", bytes))
                    picture.uploadedId = imageReceipt
                } catch (error: ConvexClient.ConvexException) {
                    // Only ConvexException is caught here. Any other exception leaves send, and
                    // the ids stored so far are kept for the retry.
                    skipReason = imageReason(error)
                    skipped += 1
                }
            }
        }
        if (prior == null) {
            val args =
                draft.json()
                    .put("version", where.version)
                    .put("system", where.system)
                    .put("surface", where.surface)
                    .put(
                        "context",
                        JSONObject()
                            .put("page", where.page)
                            .put("skin", where.skin)
                            .put("theme", where.theme)
                            .put("language", where.language),
                    )
                    .put("includeLog", includeLog)
            // A stored attachment id is bound only while includeLog is true.
            if (includeLog && attachment.id != null) args.put("attachmentId", attachment.id)
            // This list also holds ids stored by earlier attempts, not only by this one.
            val imageIds = pictures.mapNotNull { it.uploadedId }
            if (imageIds.isNotEmpty()) args.put("imageIds", JSONArray(imageIds))
            convex.call("mutation", "feedback:submit", args)
        }
        // total counts every picture, including ones uploaded earlier. When a receipt already
        // existed, the result is zero skipped with an empty reason.
        return Sent(skipped, pictures.size, skipReason)
    }

    /** Maps a feedback Convex code to the localized key (null falls back). */
    @StringRes
    fun errorText(code: String?): Int? = when (code) {
        "FEEDBACK_TEXT_LENGTH" -> R.string.feedback_error_text_length
        "FEEDBACK_DAILY_LIMIT" -> R.string.feedback_error_daily_limit
        "FEEDBACK_IMAGES_DAILY_LIMIT" -> R.string.feedback_error_images_daily_limit
        "FEEDBACK_IMAGES_TOO_FAST" -> R.string.feedback_error_images_too_fast
        "FEEDBACK_IMAGE_BYTES_DAILY_LIMIT" -> R.string.feedback_error_image_bytes_daily_limit
        "FEEDBACK_IMAGE_TOO_LARGE" -> R.string.feedback_error_image_too_large
        "FEEDBACK_IMAGE_EDGE" -> R.string.feedback_error_image_edge
        "FEEDBACK_IMAGE_TYPE" -> R.string.feedback_image_types
        "FEEDBACK_IMAGES_PER_REPORT" -> R.string.feedback_image_limit
        "FEEDBACK_IMAGES_NEED_VERIFIED_EMAIL" -> R.string.feedback_error_images_verified_email
        "FEEDBACK_IMAGE_GONE" -> R.string.feedback_error_image_gone
        "FEEDBACK_LOG_PENDING" -> R.string.feedback_error_log_pending
        "FEEDBACK_LOG_CONSENT", "FEEDBACK_LOG_SIZE", "FEEDBACK_LOG_ATTACH_FAILED" -> R.string.feedback_error_log_attach
        else -> null
    }
}
