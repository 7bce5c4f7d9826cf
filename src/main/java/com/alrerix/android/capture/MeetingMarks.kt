/*
 * Keeps what the user marked while a meeting was being recorded: the moments they went back into
 * the meeting and the photos they took of it, each stamped with its time in the recording. Marks
 * of one session live in their own folder under meeting-marks, as a JSON list under the "marks"
 * key of a properties file written through DurableFiles, beside the photo files. MeetingNoteMarks
 * later turns them into transcript turns, keeping its upload state in the sibling "marks-sent"
 * folder.
 */
package com.alrerix.android.capture

import android.content.Context
import android.graphics.Bitmap
import com.alrerix.android.diagnostics.TechLog
import java.io.File
import java.io.FileOutputStream
import java.util.Properties
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Marks taken during a meeting recording, in the order they were taken. */
object MeetingMarks {
    enum class Kind { REENTRY, PHOTO }

    /** One mark; file is the photo for a PHOTO mark and null otherwise. */
    data class Mark(val kind: Kind, val atRecordingMs: Long, val file: File? = null)

    /** Session ids pass the same check as CaptureStore directories, so they stay one path part. */
    private fun folder(context: Context, sessionId: String): File {
        require(sessionId.matches(Regex("[a-zA-Z0-9-]+")))
        return File(File(context.filesDir, "meeting-marks"), sessionId)
    }

    private fun file(context: Context, sessionId: String) = File(folder(context, sessionId), "marks.properties")

    /** Marks of [sessionId] in the order taken; a session without marks gives an empty list. */
    fun list(context: Context, sessionId: String): List<Mark> {
        val target = file(context, sessionId)
        if (!target.exists()) return emptyList()
        val array = JSONArray(DurableFiles.read(target).getProperty("marks", "[]"))
        return (0 until array.length()).mapNotNull { index ->
            val entry = array.optJSONObject(index) ?: return@mapNotNull null
            val kind = runCatching { Kind.valueOf(entry.optString("kind")) }.getOrNull() ?: return@mapNotNull null
            Mark(
                kind = kind,
                atRecordingMs = entry.optLong("at"),
                // Only a bare file name is accepted, so a photo always lies in the session folder.
                file = entry.optString("file").takeIf { it.isNotBlank() && File(it).name == it }
                    ?.let { File(folder(context, sessionId), it) },
            )
        }
    }

    /** Marks that the user went back into the meeting at [atRecordingMs] of the recording. */
    fun reentry(context: Context, sessionId: String, atRecordingMs: Long) {
        try {
            add(context, sessionId, Mark(Kind.REENTRY, atRecordingMs))
        } catch (e: Exception) {
            TechLog.w("meeting", "meeting reentry not marked", e)
        }
    }

    /**
     * Saves [shot] as a JPEG in the session folder and marks it at [atRecordingMs]. Returns false
     * when the photo could not be kept, leaving no mark behind.
     */
    fun photo(context: Context, sessionId: String, shot: Bitmap, atRecordingMs: Long): Boolean {
        val photo = File(folder(context, sessionId).also { it.mkdirs() }, "photo-$atRecordingMs-${UUID.randomUUID()}.jpg")
        return try {
            FileOutputStream(photo).use { out ->
                check(shot.compress(Bitmap.CompressFormat.JPEG, 85, out)) { "photo_not_encoded" }
                out.fd.sync()
            }
            add(context, sessionId, Mark(Kind.PHOTO, atRecordingMs, photo))
            true
        } catch (e: Exception) {
            TechLog.w("meeting", "meeting photo not kept", e)
            photo.delete()
            false
        }
    }

    /** Rereads the list and writes it back with [mark] appended. */
    @Synchronized
    private fun add(context: Context, sessionId: String, mark: Mark) {
        val array = JSONArray()
        (list(context, sessionId) + mark).forEach { each ->
            array.put(
                JSONObject().put("kind", each.kind.name).put("at", each.atRecordingMs).apply {
                    each.file?.let { put("file", it.name) }
                },
            )
        }
        folder(context, sessionId).mkdirs()
        DurableFiles.write(file(context, sessionId), Properties().apply { setProperty("marks", array.toString()) })
    }
}
