/*
 * The send intent for a file built in memory: the payload is written to the cache's share folder
 * and offered through the app's file provider, with [title] as subject and file name.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Writes [payload] to the cache's share folder and returns an ACTION_SEND intent carrying it, with
 * read permission granted; the caller wraps it in a chooser.
 */
internal fun shareFileIntent(context: Context, title: String, payload: ExportPayload): Intent {
    val directory = File(context.cacheDir, "note-exports/share").apply { mkdirs() }
    val file = File(directory, "${exportBaseName(payload.name ?: title)}.${payload.extension}")
    file.writeBytes(payload.bytes)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.note-exports", file)
    return Intent(Intent.ACTION_SEND)
        .setType(payload.mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .also { it.clipData = ClipData.newUri(context.contentResolver, file.name, uri) }
}
