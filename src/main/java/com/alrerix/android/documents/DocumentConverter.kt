/*
 * Uploads a file as a multipart form to the conversion endpoint through ApiClient and turns the
 * JSON reply into a Conversion, or turns any failure into a ConvertException carrying a
 * ConvertFailure reason. convert builds the body with form, posts it and hands the reply text to
 * parse. HTTP errors are mapped by failureFor, which defers to operationState for a 409, and
 * transport errors by ioFailure, which treats mode "commit" on its own terms. partialPages and
 * creditsFor are pure helpers that scale the reply's credit estimate per OCR page. The object
 * holds no state.
 */
package com.alrerix.android.documents

import android.content.Context

import com.alrerix.android.net.ApiClient

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

import kotlin.math.min

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

/**
 * Converts a document into text on the server.
 */
object DocumentConverter {
    /**
     * Relative path handed to ApiClient.postMultipart for every conversion.
     */
    const val PATH = "/v1/documents/convert"

    /** Read timeout, in seconds, for a commit. */
    const val COMMIT_TIMEOUT_SECONDS = 600L

    fun parse(json: String): Conversion {
        val o = JSONObject(json)
        // Optional fields read through int and str become null when the key is missing or JSON
        // null, while the required ones fall back to the optXxx defaults of empty string, 0 or
        // false.
        fun int(k: String) = if (o.isNull(k) || !o.has(k)) null else o.optInt(k)
        fun str(k: String) = if (o.isNull(k) || !o.has(k)) null else o.optString(k)
        // Arguments are positional, so their order must match the Conversion constructor.
        return Conversion(
            o.optString("kind"),
            o.optString("text"),
            str("rich_html"),
            o.optInt("pages"),
            o.optBoolean("needs_ocr"),
            o.optInt("ocr_pages"),
            o.optString("title"),
            int("estimated_credits"),
            int("credits_remaining"),
            str("warning"),
        )
    }

    /**
     * The file part uses the given mime, or application/octet-stream when mime is null;
     * content_type, max_ocr_pages and request_id are added only when non-null, while mode,
     * filename and force_ocr are always sent.
     */
    internal fun form(
        file: File,
        name: String,
        mime: String?,
        mode: String,
        maxOcrPages: Int?,
        requestId: String?,
        forceOcr: Boolean,
    ): MultipartBody =
        MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("mode", mode)
            .addFormDataPart(
                "file", name, file.asRequestBody((mime ?: "application/octet-stream").toMediaTypeOrNull()),
            )
            .addFormDataPart("filename", name)
            .apply { mime?.let { addFormDataPart("content_type", it) } }
            .addFormDataPart("force_ocr", if (forceOcr) "true" else "false")
            .apply { maxOcrPages?.let { addFormDataPart("max_ocr_pages", it.toString()) } }
            .apply { requestId?.let { addFormDataPart("request_id", it) } }
            .build()

    /**
     * With the defaults no OCR cap or request id is sent, force_ocr is false and a null read
     * timeout is passed on unchanged.
     */
    fun convert(
        context: Context,
        file: File,
        name: String,
        mime: String?,
        mode: String,
        maxOcrPages: Int? = null,
        requestId: String? = null,
        forceOcr: Boolean = false,
        readTimeoutSeconds: Long? = null,
    ): Conversion = try {
        parse(ApiClient.postMultipart(
            context,
            PATH,
            form(file, name, mime, mode, maxOcrPages, requestId, forceOcr),
            readTimeoutSeconds,
        ))
    } catch (e: ApiClient.ApiException) {
        // A blank error body falls back to the exception message, or to an empty string, so
        // failureFor can still match on text such as Unsupported; the message is kept as the
        // exception's detail.
        throw ConvertException(failureFor(e.code, e.body.ifBlank { e.message ?: "" }), e.message)
    } catch (_: ApiClient.NotSignedInException) {
        // Reported as SignedOut with no detail message.
        throw ConvertException(ConvertFailure.SignedOut)
    } catch (e: IOException) {
        // A commit that failed for any reason but an unreachable server may
        // still be running there, so it is not reported as offline.
        throw ConvertException(ioFailure(mode, e), e.message)
    }

    /**
     * Maps a transport failure to a reason. Only a failure to reach the server
     * at all (DNS, connect, no route), or any failure outside a commit, counts
     * as offline; any other failure of a commit is an interruption.
     */
    internal fun ioFailure(mode: String, e: IOException): ConvertFailure {
        val noServer = e is UnknownHostException || e is ConnectException ||
            e is NoRouteToHostException
        return when {
            // Example: a read timeout during mode "commit" is Interrupted, a DNS failure during a
            // commit is Offline, and any transport failure in another mode is Offline.
            mode == "commit" && !noServer -> ConvertFailure.Interrupted
            else -> ConvertFailure.Offline
        }
    }

    /** Maps an HTTP error status and its body to a failure reason. */
    internal fun failureFor(code: Int, body: String): ConvertFailure = when (code) {
        402 -> ConvertFailure.NoCredits
        413 -> ConvertFailure.TooLarge
        503 -> ConvertFailure.OcrUnavailable
        // A 400 is Unsupported only when the body holds the word in this capitalisation or in all
        // caps; any other 400 is a generic failure.
        400 -> if ("Unsupported" in body || "UNSUPPORTED" in body) {
            ConvertFailure.Unsupported
        } else {
            ConvertFailure.Failed
        }
        409 -> operationState(body)
        else -> ConvertFailure.Failed
    }

    /**
     * Reads the operation status the backend returns under "detail" on a 409.
     * A status still in flight means Pending, any other NotReplayable; no
     * detail or no "status_path" is a plain Conflict.
     */
    internal fun operationState(body: String): ConvertFailure {
        // A body that is not JSON, or has no object under detail, falls through to Conflict.
        val detail = try {
            JSONObject(body).optJSONObject("detail")
        } catch (_: Exception) {
            null
        } ?: return ConvertFailure.Conflict
        if (!detail.has("status_path")) return ConvertFailure.Conflict
        val status = detail.optString("status")
        // The empty string covers a detail without a status field, since optString returns "" for
        // a missing key, so it counts as Pending; a status such as "done" gives NotReplayable.
        return if (status in setOf("pending", "reserved", "dispatched", "sending", ""))
            ConvertFailure.Pending
        else
            ConvertFailure.NotReplayable
    }

    /**
     * The most OCR pages that still fit in the remaining credits.
     */
    fun partialPages(estimatedCredits: Int, ocrPages: Int, remaining: Int): Int =
        if (ocrPages <= 0 || estimatedCredits <= 0 || remaining <= 0) {
            // Any non-positive input means no page is affordable.
            0
        } else {
            // Example: 10 credits over 4 OCR pages is 2.5 per page; with 7 remaining, floor(7 /
            // 2.5) gives 2 pages, and the result is capped at ocrPages.
            val perPage = estimatedCredits.toDouble() / ocrPages
            min(ocrPages, kotlin.math.floor(remaining / perPage).toInt()).coerceAtLeast(0)
        }

    /** Credit cost of the given pages at the estimate's per-page rate, rounded up. */
    fun creditsFor(estimatedCredits: Int, ocrPages: Int, pages: Int): Int =
        if (ocrPages <= 0 || pages <= 0) 0
        else kotlin.math.ceil(
            estimatedCredits.toDouble() / ocrPages * minOf(pages, ocrPages),
        ).toInt()

    /** The header row of a table preview: the first row's first [columns] cells. */
    fun previewHeader(rows: List<List<String>>, columns: Int): List<String> =
        rows.firstOrNull().orEmpty().take(columns)

    /** The body of a table preview: up to [count] rows after the header, [columns] cells each. */
    fun tablePreviewBody(rows: List<List<String>>, count: Int, columns: Int): List<List<String>> =
        rows.drop(1).take(count).map { it.take(columns) }
}
