/*
 * Builds previews of not-yet-applied capture results for the sessions owned by scopedOwner, on the
 * IO dispatcher. With no owner the result is empty. A session that throws FileNotFoundException is
 * left out, and any other failure ends the whole call.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureNoteWriter
import com.alrerix.android.capture.CapturePreview
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureSession
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CaptureRuntime.unappliedPreviews(
    sessions: List<CaptureSession>,
    scopedOwner: String?,
): List<CapturePreview> =
    withContext(Dispatchers.IO) {
        val owner = scopedOwner ?: return@withContext emptyList()
        // The writer's second callback always throws, so a preview fails rather than go through
        // it.
        val writer = CaptureNoteWriter(store, { owner }, { _, _ -> error("Read-only preview") })
        sessions
            .filter { it.owner == owner }
            .mapNotNull { session ->
                // Sessions whose capture files are gone are skipped.
                runCatching { CapturePreview(session, writer.unappliedResults(session)) }
                    .getOrElse { error ->
                        if (error !is FileNotFoundException) throw error
                        null
                    }
            }
    }
