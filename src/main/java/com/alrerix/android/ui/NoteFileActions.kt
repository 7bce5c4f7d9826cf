/*
 * Turns a note attachment event into a local file and MIME type, then either saves it to Downloads
 * or copies it into the cache and puts a content URI on the clipboard. noteFileBytes decodes data:
 * URLs into one shared cached file and sends any other URL to account media. The returned enum
 * tells the caller which path ran.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.alrerix.android.editor.EditorMedia
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.ByteArrayOutputStream
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

fun noteFileAction(context: Context, event: JSONObject): NoteFileResult {
    val source = event.getString("url")
    val (file, contentType) = noteFileBytes(context, source)
    // A non-blank "mime" from the event wins over the type the source reported.
    val mime = event.optString("mime").takeIf { it.isNotBlank() } ?: contentType
    val title = event.optString("name").trim()
    // Keep the name's own extension only when it looks like one (1 to 5 characters).
    val extension = title
        .takeIf { it.contains('.') }
        ?.substringAfterLast('.', "")
        ?.takeIf { it.length in 1..5 }
        ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
        ?: "bin"
    // For example, "photo.jpeg" gives extension "jpeg" and base "photo", while a blank name with
    // image/png gives base "imagen" and extension "png".
    val base = title.removeSuffix(".$extension").ifBlank {
        if (mime.startsWith("image/")) "imagen" else "archivo"
    }
    // A missing or false "copy" flag means save; only true takes the clipboard path.
    if (!event.optBoolean("copy")) {
        saveStreamToDownloads(context, base, extension, mime) { out ->
            file.inputStream().use { it.copyTo(out) }
        }
        return NoteFileResult.Saved
    }
    val directory = File(context.cacheDir, "note-exports/attachments").apply { mkdirs() }
    val target = File(directory, exportBaseName(base) + "." + extension)
    file.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
    // getUriForFile throws IllegalArgumentException unless a provider with this authority covers
    // the target path.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.note-exports",
        target,
    )
    val clipboard = context.getSystemService(ClipboardManager::class.java)!!
    clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, target.name, uri))
    return NoteFileResult.Copied
}

// Resolves a data: URL into a cached file; any other URL is fetched as account media.
@Throws(IOException::class)
fun noteFileBytes(context: Context, source: String): Pair<File, String> {
    // Group 1 is the optional media type, group 2 the base64 flag and group 3 the payload;
    // DOT_MATCHES_ALL lets the payload span newlines.
    val embedded = Regex("^data:([^;,]+)?(?:;[^;,]*)*?(;base64)?,(.*)$", RegexOption.DOT_MATCHES_ALL)
        .matchEntire(source)
        ?.let { matched ->
            val mediaType = matched.groupValues[1].ifBlank { "application/octet-stream" }
            val payload = matched.groupValues[3]
            val raw = if (matched.groupValues[2].isNotEmpty()) {
                Base64.decode(payload, 0)
            } else {
                // A payload without the base64 flag is percent-decoded straight to bytes; other
                // characters are kept as UTF-8 bytes.
                percentDecode(payload)
            }
            // The limit is 50 MiB (52,428,800 bytes); error throws IllegalStateException.
            if (raw.size > 50L * 1024 * 1024) error("media_too_large")
            val directory = File(context.cacheDir, "note-exports/embedded").apply { mkdirs() }
            // Every data: URL writes this same path, so each call overwrites the previous file.
            val file = File(directory, "image")
            file.writeBytes(raw)
            file to mediaType
        }
    return embedded ?: EditorMedia.forAccount(context).fetch(source)
}

private fun percentDecode(payload: String): ByteArray {
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < payload.length) {
        val hi = if (payload[i] == '%' && i + 2 < payload.length) Character.digit(payload[i + 1], 16) else -1
        val lo = if (hi >= 0) Character.digit(payload[i + 2], 16) else -1
        if (lo >= 0) {
            out.write(hi * 16 + lo)
            i += 3
        } else {
            val next = payload.indexOf('%', i + 1).let { if (it < 0) payload.length else it }
            out.write(payload.substring(i, next).toByteArray(Charsets.UTF_8))
            i = next
        }
    }
    return out.toByteArray()
}
