/*
 * Copies a picked document into a cache file, then uploads it either as a card attachment or as a
 * form-field file, deleting the copy afterwards. Card uploads run prepare, storage POST, then
 * addCardAttachment, with a cancel call if a later step fails. copy must run before attach or
 * fieldFile, which own and delete the Picked file.
 */
package com.alrerix.android.flows

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.alrerix.android.documents.postToStorage
import com.alrerix.android.documents.storageFailure
import com.alrerix.android.net.ConvexClient
import java.io.File
import org.json.JSONObject

object FlowCardFiles {
    /**
     * MIME types attach accepts; anything else fails with unsupported_type.
     */
    val ATTACHMENT_TYPES = setOf("application/pdf", "image/png", "image/jpeg", "image/webp", "image/gif", "text/plain")

    data class Picked(val file: File, val name: String, val mime: String)

    fun copy(context: Context, uri: Uri): Picked {
        val resolver = context.contentResolver
        // The display name falls back to "archivo", and the MIME type to one guessed from its
        // extension.
        val rawName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "archivo"
        val mime = resolver.getType(uri) ?: mimeFromName(rawName)
        // A unique temp file under cacheDir/flow-files; mkdirs creates the folder on first use.
        val destination = File.createTempFile("card", ".upload", File(context.cacheDir, "flow-files").apply { mkdirs() })
        try {
        resolver.openInputStream(uri)?.use { input ->
            destination.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Counted while copying, so an oversized source is rejected once it passes 100
                    // MiB and the partial copy is deleted.
                    if (total > 100L * 1024L * 1024L) {
                        destination.delete()
                        throw IllegalArgumentException("attachment_too_large")
                    }
                    output.write(buffer, 0, read)
                }
            }
        } ?: throw IllegalStateException("file_unavailable")
        } catch (failure: Exception) {
            destination.delete()
            throw failure
        }
        return Picked(destination, rawName, mime)
    }

    /**
     * Fallback type by extension, case-insensitive; unknown or missing extensions map to
     * application/octet-stream, which attach then rejects.
     */
    private fun mimeFromName(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }

    /// Validates and uploads the picked file; the local copy is always deleted afterwards.
    fun attach(context: Context, cardId: String, picked: Picked, owner: String?): JSONObject = try {
        if (picked.mime !in ATTACHMENT_TYPES) {
            throw IllegalArgumentException("unsupported_type")
        }
        val size = picked.file.length()
        // Empty files fail too: the range starts at 1 byte and ends at 100 MiB.
        if (size !in 1L..(100L * 1024L * 1024L)) {
            throw IllegalArgumentException("attachment_size")
        }
        upload(context, cardId, picked, owner)
    } finally {
        // Runs on success and on every thrown error, so the cache copy never outlives the call.
        picked.file.delete()
    }

    private fun upload(context: Context, cardId: String, picked: Picked, owner: String?): JSONObject {
        val intent = try {
            ConvexClient.mutationObject(
                context,
                "crm:prepareCardAttachmentUpload",
                JSONObject()
                    .put("cardId", cardId)
                    .put("name", picked.name)
                    .put("mime", picked.mime)
                    .put("sizeBytes", picked.file.length()),
                owner,
            )
        } catch (exception: Exception) {
            // Prepare failures are wrapped by storageFailure; nothing needs cancelling yet since
            // no intent exists.
            throw storageFailure(exception)
        }
        val intentId = intent.getString("intentId")
        // Declared outside the try so the catch can tell whether the storage POST already
        // succeeded and pass its id to cancel.
        var storageId: String? = null
        return try {
            storageId = postToStorage(intent.getString("uploadUrl"), picked.file, picked.mime)
            ConvexClient.mutationObject(
                context,
                "crm:addCardAttachment",
                JSONObject().put("cardId", cardId).put("intentId", intentId).put("storageId", storageId),
                owner,
            )
        } catch (failure: Exception) {
            // runCatching swallows a failed cancel, so the caller sees the original failure.
            val cancelled = runCatching {
                ConvexClient.mutationObject(
                    context,
                    "crm:cancelCardAttachmentUpload",
                    JSONObject().put("cardId", cardId).put("intentId", intentId)
                        .also { json -> storageId?.let { json.put("storageId", it) } },
                    owner,
                )
            }.getOrNull()
            // The cancel reports the upload as already finalized: attach it instead of failing.
            if (cancelled?.optString("disposition") == "finalized" && storageId != null) {
                ConvexClient.mutationObject(
                    context,
                    "crm:addCardAttachment",
                    JSONObject().put("cardId", cardId).put("intentId", intentId).put("storageId", storageId),
                    owner,
                )
            } else {
                throw failure
            }
        }
    }

    fun attachmentUrl(context: Context, attachmentId: String, owner: String?): String =
        ConvexClient.queryObject(
            context,
            "crm:cardAttachmentUrl",
            JSONObject().put("id", attachmentId),
            owner,
        ).optString("url")
            .takeIf { it.isNotBlank() && it != "null" }
            ?: error("attachment_url_unavailable")

    /**
     * Uploads through the shared documents helper and returns its name, url, storageId, size and
     * mime as a JSON string for storing in a field.
     */
    fun fieldFile(context: Context, picked: Picked, owner: String?): String = try {
        val uploaded = com.alrerix.android.documents.uploadAttachment(context, picked.file, picked.name, picked.mime, owner)
        JSONObject()
            .put("name", uploaded.name)
            .put("url", uploaded.url)
            .put("storageId", uploaded.storageId)
            .put("size", uploaded.size)
            .put("mime", uploaded.mime)
            .toString()
    } finally {
        picked.file.delete()
    }
}
