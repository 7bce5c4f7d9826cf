/*
 * Turns the marks recorded during a meeting into transcript turns, and keeps each photo's upload
 * state as small files in a "marks-sent" folder beside the photo's folder. photoUrl is the only
 * path that uploads a photo. turns calls it once per photo mark, and keepWaiting later reads the
 * same link files to find photos that never got a link. keepWaiting depends on the link files that
 * turns has already written, so it is meant to run after turns. Re-entry times are kept separately
 * in SharedPreferences, keyed by note id: reentering writes them and reentered reads them.
 */
package com.alrerix.android.capture

import android.content.Context
import android.content.SharedPreferences
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.documents.NotePhotos
import com.alrerix.android.documents.uploadAttachment
import com.alrerix.android.flows.tr
import com.alrerix.android.local.TranscriptTurn
import com.alrerix.android.net.Connectivity
import java.io.File
import java.util.Locale

/**
 * Carries what the user marked during a meeting (photos, re-entries) from its
 * recording to its note.
 *
 * The link of each uploaded photo is remembered on disk next to the photo, so
 * a photo is only uploaded once; photos still without a link can be handed to
 * their note with [keepWaiting].
 */
object MeetingNoteMarks {

    /** Pauses between upload attempts of a photo; the last entry is the final attempt. */
    private val PHOTO_WAITS_MS = listOf(2_000L, 5_000L, 0L)

    /** How long after a re-entry mark a newly created note still counts as re-entered (six hours). */
    const val REENTRY_WINDOW_MS = 6L * 60L * 60L * 1000L

    /**
     * For photo x.jpg in folder d, this gives d's parent/marks-sent/x.jpg.url. Building the name
     * also creates the "marks-sent" folder.
     */
    private fun urlFile(photo: File): File =
        File(File(photo.parentFile?.parentFile, "marks-sent"), photo.name + ".url").also { it.parentFile?.mkdirs() }

    /**
     * For x.jpg this gives marks-sent/x.jpg.url.tried.
     */
    private fun triedFile(photo: File): File =
        File(urlFile(photo).path + ".tried")

    /**
     * Returns the uploaded link of [photo], or null when it has none.
     *
     * A link already remembered on disk is returned without uploading again.
     * Otherwise the upload is retried with the pauses of [PHOTO_WAITS_MS] when
     * online; once all of those attempts have failed, [triedFile] is kept so
     * later calls only try once.
     */
    internal fun photoUrl(
        context: Context, owner: String?, photo: File,
        upload: (File) -> String = { file -> uploadAttachment(context, file, file.name, "image/jpeg", owner).url },
        pause: (Long) -> Unit = { Thread.sleep(it) },
        online: () -> Boolean = { Connectivity.online(context) },
    ): String? {
        // A blank link file means keepWaiting already handed the photo to its note. In that case
        // null is returned and no upload is tried.
        if (urlFile(photo).isFile) {
            return urlFile(photo).readText().ifBlank { null }
        }
        // Normally this makes three attempts, with pauses of 2 s and then 5 s between them. The
        // trailing 0 is never slept, because the last failure returns before pausing. Offline, or
        // once the tried marker exists, there is one attempt with no pause.
        val tries = if (triedFile(photo).isFile || !online()) listOf(0L) else PHOTO_WAITS_MS
        tries.forEachIndexed { attempt, wait ->
            try {
                // A blank link from the uploader still returns right away, but it is not stored,
                // so the next call uploads again.
                val url = upload(photo).ifBlank { null }
                if (url != null) {
                    // If this write fails, the exception counts as a failed attempt and the photo
                    // is uploaded again.
                    write(urlFile(photo), url)
                }
                return url
            } catch (e: Exception) {
                if (attempt == tries.lastIndex) {
                    // The marker is only kept after a full three-attempt run. If keeping it fails,
                    // that is logged and null is still returned.
                    if (tries.size > 1) runCatching { write(triedFile(photo), "") }
                        .onFailure { TechLog.w("meeting", "meeting photo tries not kept", it) }
                    TechLog.w("meeting", "meeting photo waits to go up", e)
                    return null
                }
                TechLog.w("meeting", "meeting photo upload retried attempt=${attempt + 1}", e)
                pause(wait)
            }
        }
        return null
    }

    /**
     * Turns the marks of [sessionId] into transcript turns stamped with their
     * time in the recording. Photos without a link are left out.
     */
    fun turns(
        context: Context, owner: String?, sessionId: String,
        upload: ((File) -> String)? = null,
        english: Boolean = Locale.getDefault().language != "es",
        pause: (Long) -> Unit = { Thread.sleep(it) },
        online: () -> Boolean = { Connectivity.online(context) },
    ): List<TranscriptTurn> = MeetingMarks.list(context, sessionId).mapNotNull { mark ->
        val sec = mark.atRecordingMs / 1000.0
        // For example, 125_400 ms gives "2:05".
        val stamp = clock(mark.atRecordingMs)
        when (mark.kind) {
            MeetingMarks.Kind.REENTRY -> TranscriptTurn(
                "", "", stamp, 0, sec,
                tr(english, "Volviste a entrar · {0}", "You went back in · {0}", stamp),
            )
            MeetingMarks.Kind.PHOTO -> {
                val file = mark.file ?: return@mapNotNull null
                // When no uploader is passed, this branch keeps photoUrl's own default uploader.
                val url = (if (upload != null) photoUrl(context, owner, file, upload, pause, online)
                    else photoUrl(context, owner, file, pause = pause, online = online))
                    ?: return@mapNotNull null
                TranscriptTurn("", "", stamp, 0, sec,
                    "![${tr(english, "Foto", "Photo")} · $stamp]($url)")
            }
        }
    }

    /**
     * Hands the photos of [sessionId] that have no link yet to the note
     * [noteId], and marks each one handed over as done.
     */
    fun keepWaiting(
        context: Context, sessionId: String, noteId: String,
        english: Boolean = Locale.getDefault().language != "es",
    ) {
        // A photo counts as waiting only when it has a file and no link file. A photo mark without
        // a file compares null to false and is skipped.
        MeetingMarks.list(context, sessionId)
            .filter { it.kind == MeetingMarks.Kind.PHOTO && it.file?.let { f -> urlFile(f).isFile } == false }
            .forEach { mark ->
                // The note gets its own copy of the photo.
                try {
                    val dir = File(context.filesDir, "note-photos").also { it.mkdirs() }
                    val copy = File(dir, "meeting-${mark.file!!.name}")
                    // The copy is written under a temporary name and renamed into place, so an
                    // existing copy is complete and is reused; running this again after a failure
                    // does not copy the photo twice.
                    if (!copy.exists()) {
                        val part = File(copy.path + ".part")
                        mark.file.copyTo(part, overwrite = true)
                        check(part.renameTo(copy)) { "photo_not_copied" }
                    }
                    val caption = tr(english, "Foto", "Photo") + " · " + clock(mark.atRecordingMs)
                    NotePhotos.keep(context, copy, noteId, null, caption)
                    // An empty link marks the photo as handed to its note.
                    write(urlFile(mark.file), "")
                } catch (e: Exception) {
                    // No empty link is written here, so the photo still counts as waiting on the
                    // next call.
                    TechLog.e("meeting", "meeting photo not handed to its note", e)
                }
            }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("alrerix-meeting-reentry", Context.MODE_PRIVATE)

    fun reentering(context: Context, noteId: String, atMs: Long = System.currentTimeMillis()) {
        // Only the latest mark for a note is kept. apply saves it in the background.
        prefs(context).edit().putLong(noteId, atMs).apply()
    }

    /** Reads only. True when the note was created within [REENTRY_WINDOW_MS]
     * after a re-entry was marked for it. */
    fun reentered(context: Context, noteId: String?, createdAt: Long): Boolean {
        if (noteId == null) return false
        // A missing key reads as -1 and is treated as no mark.
        val marked = prefs(context).getLong(noteId, -1L).takeIf { it >= 0L } ?: return false
        // For example, with a mark at 1_000, a note created at 1_000 counts. A note created at 999
        // does not, and neither does one created at 21_601_000, which is exactly six hours later.
        return createdAt >= marked && createdAt - marked < REENTRY_WINDOW_MS
    }

    // Writes to a temporary file first and renames it into place, so a crash
    // leaves the previously completed file or no file.
    private fun write(file: File, text: String) {
        val temp = File(file.path + ".part")
        temp.writeText(text)
        // If the rename fails, this throws IllegalStateException("mark_not_written") and leaves
        // the .part file behind.
        check(temp.renameTo(file)) { "mark_not_written" }
    }

    /**
     * Minutes do not wrap at the hour: 3_725_000 ms gives "62:05".
     */
    private fun clock(ms: Long) = "${ms / 60_000}:${(ms / 1000 % 60).toString().padStart(2, '0')}"
}
