/*
 * Uploads a local file as an attachment and renders the result as an HTML block. uploadAttachment
 * runs three steps in order: a prepare mutation returns a ticket and upload URL, postToStorage
 * sends the raw file to that URL and returns a storage id, and a commit mutation pairs that id
 * with the ticket. attachmentHtml then turns the resulting UploadedFile into an escaped div.
 */
package com.alrerix.android.documents

import android.content.Context
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.ConvexClient
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONException
import org.json.JSONObject

/** Largest file accepted as an attachment (100 MiB). */
const val MAX_ATTACHMENT_BYTES = 100L * 1024L * 1024L

/**
 * The ampersand is replaced first so the later entities are not escaped again, e.g. "<" becomes
 * "&lt;" and not "&amp;lt;".
 */
private fun esc(value: String) = value
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")

/**
 * The size is a number and needs no escaping; data-artifact-id is always empty here.
 */
fun attachmentHtml(file: UploadedFile): String {
    return "<div class=\"wa-attachment\" data-alrerix-block=\"attachment\" " +
        "data-name=\"${esc(file.name)}\" data-size=\"${file.size}\" " +
        "data-mime=\"${esc(file.mime)}\" data-source=\"upload\" " +
        "data-url=\"${esc(file.url)}\" data-storage-id=\"${esc(file.storageId)}\" " +
        "data-artifact-id=\"\"></div>"
}

fun uploadAttachment(
    context: Context,
    file: File,
    name: String,
    mime: String?,
    owner: String?,
): UploadedFile {
    // The size is checked before any network call, and the error message matches the server-side
    // too-large error below.
    if (file.length() > MAX_ATTACHMENT_BYTES) throw IllegalArgumentException("attachment_too_large")
    val contentType = mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
    val prepared = try {
        ConvexClient.mutationObject(
            context,
            "files:prepareUpload",
            JSONObject().put("sizeBytes", file.length()),
            owner,
        )
    } catch (error: Exception) {
        throw storageFailure(error)
    }
    val uploadUrl = prepared.optString("uploadUrl").takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("upload_url_missing")
    val storageId = postToStorage(uploadUrl, file, contentType)
    val committed = ConvexClient.mutationObject(
        context,
        "files:commitUpload",
        JSONObject()
            .put("storageId", storageId)
            .put("ticketId", prepared.getString("ticketId")),
        owner,
    )
    // Only these two codes throw; any other or absent error goes on to build the result.
    when (committed.optString("error")) {
        "STORAGE_QUOTA_EXCEEDED" -> throw StorageFullException()
        "STORAGE_FILE_TOO_LARGE" -> throw IllegalArgumentException("attachment_too_large")
    }
    // The isNull check keeps a JSON null from becoming the text "null", which optString would
    // return.
    val url = if (committed.isNull("url")) "" else committed.optString("url")
    return UploadedFile(name, file.length(), contentType, storageId, url)
}

@Throws(IOException::class, JSONException::class)
fun postToStorage(address: String, file: File, type: String): String {
    // The derived client keeps ApiClient.http's settings but allows long transfers for files up to
    // 100 MiB.
    val client = ApiClient.http.newBuilder()
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()
    val request = Request.Builder().url(address)
        .header("Content-Type", type)
        .post(file.asRequestBody(type.toMediaTypeOrNull()))
        .build()
    client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw IOException("upload_failed_${response.code}")
        // A body that is not JSON or has no storageId throws JSONException.
        return JSONObject(body).getString("storageId")
    }
}
