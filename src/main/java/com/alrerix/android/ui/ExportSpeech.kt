/*
 * Streams a capture's speech files back to back into a caller-chosen document, then logs the
 * export.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.net.UsageEvents

/** Writes all speech files of [fileId] one after another into [destination]. */
internal suspend fun exportSpeech(
    repo: CaptureUiRepository,
    fileId: String,
    context: Context,
    destination: Uri,
) {
    val files = repo.speechFiles(fileId)
    // Checked before opening the destination, so an empty list or inactive repository throws
    // without touching it.
    check(files.isNotEmpty())
    check(repo.active())
    requireNotNull(context.contentResolver.openOutputStream(destination)).use { output ->
        files.forEach { file -> file.inputStream().use { it.copyTo(output) } }
    }
    UsageEvents.exported("audio")
}
