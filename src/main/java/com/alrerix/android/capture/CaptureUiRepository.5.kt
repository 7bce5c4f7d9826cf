/*
 * Handles capture actions from the UI across three stores: the runtime session store, the local
 * capture table and the notes store. Each capture tracks its note in two places that must stay in
 * step: the session's destination noteId and the local row's JSON metadata (keys "note",
 * "madeNote" and "deliveredNote"). meetingNote() and reentryNote() find or create that note, and
 * releaseEmptyNote() can later take back one made early if it stayed untouched. Most entry points
 * call checkOwner() first and act only on sessions or rows of the current owner. After any note
 * change, wakeNotes() is called.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.purgeEntity
import com.alrerix.android.meeting.LastMeeting
import com.alrerix.android.meeting.MeetingChoices
import java.io.File
import org.json.JSONObject

class CaptureUiRepository(
    private val context: Context,
    private val local: LocalCaptureUiStore,
    private val runtime: CaptureRuntime,
    private val wakeNotes: () -> Unit,
    private val deliveries: Any,
) {

    /** Marks a cancelled capture as kept. */
    fun keepCancelled(id: String) = metadata(id) { it.put("cancelledKept", true) }

    /** Cancels the transcription; a meeting is also marked as kept. */
    fun cancelTranscription(id: String) {
        cancel(id)
        // The session is read after cancel() has run. Only sessions of kind MEETING get the
        // cancelledKept flag; other kinds are only cancelled.
        if (runtime.store.get(id).kind == CaptureKind.MEETING) keepCancelled(id)
    }

    /**
     * Passes early = false, so no madeNote record is written. releaseEmptyNote() therefore never
     * takes back a note made through this overload.
     */
    fun reentryNote(id: String, folder: String? = null): String = reentryNote(id, folder, false)

    /** Returns the meeting's note, making one in the chosen folder when there is none. */
    fun meetingNote(id: String): String {
        // The folder comes from MeetingChoices only when the key is present, not JSON null and not
        // blank. For example, {"folder": ""} yields null, and the note is created without a
        // folder.
        val note = reentryNote(id, MeetingChoices.forSession(context, id)
            ?.takeIf { !it.isNull("folder") }?.optString("folder")?.takeIf(String::isNotBlank),
            early = true)
        // Both stores are told the note id, even when an existing note was reused rather than
        // made.
        LastMeeting.noteReady(context, id, note)
        MeetingChoices.noteReady(context, id, note)
        return note
    }

    /**
     * Lookup order is the session's destination noteId, then deliveredNote from the row metadata,
     * then a new note. The early returns skip the metadata writes and wakeNotes().
     */
    private fun reentryNote(id: String, folder: String?, early: Boolean): String {
        checkOwner()
        val session = runtime.store.get(id)
        // Throws IllegalArgumentException when the session belongs to a different owner.
        require(session.owner == owner)
        session.destination.noteId?.let { return it }
        // A note already delivered for this capture is reused.
        local.dao.row(id)?.let { captured ->
            JSONObject(captured.metadata).optString("deliveredNote").takeIf(String::isNotBlank)?.let { return it }
        }
        // Falls back to the cui_meeting string when the capture has no local row.
        val title = local.dao.row(id)?.title ?: context.getString(R.string.cui_meeting)
        val note = notes.store.createNote(title, "", "live",
            folder?.takeIf(String::isNotBlank))
        // Storing the noteId on the session makes later calls return at the first lookup instead
        // of creating a second note.
        runtime.store.update(id) { it.copy(destination = it.destination.copy(noteId = note.id)) }
        metadata(id) {
            it.put("note", note.id)
            // Recorded so that releaseEmptyNote can take the note back while it is still empty.
            if (early) it.put("madeNote", JSONObject().put("id", note.id).put("title", note.title)
                .put("folder", folder ?: JSONObject.NULL))
        }
        wakeNotes()
        return note.id
    }

    // Takes back the note that meetingNote() made when nothing has used it since: no
    // other operation or session holds it, and its title and (blank) body are unchanged.
    // The note is archived, and purged unless it is open in the editor.
    //
    // Returns the note's id once released, or null.
    fun releaseEmptyNote(id: String): String? {
        checkOwner()
        val row = local.dao.row(id) ?: return null
        val made = JSONObject(row.metadata).optJSONObject("madeNote") ?: return null
        val note = made.optString("id").takeIf(String::isNotBlank) ?: return null
        // Any pending operation or delivery tied to this capture, directly or through
        // LinkSource.captureOf, blocks the release unless its state is cancelled_preserved.
        if ((local.dao.pending() + local.dao.deliveries()).any {
                (it.captureId == id || LinkSource.captureOf(it) == id) &&
                    it.state != "cancelled_preserved"
            }) return null
        // Another session still writes into the note.
        if (runtime.store.sessions.value.any { it.id != id && it.destination.noteId == note }) return null
        val noteStore = notes.store
        // A count above zero means the note is archived but not purged.
        val keepForOnesself = (LocalNotesStore.openInEditor[note] ?: 0) > 0
        var taken = false
        // The block returns false when the note was used: its title changed, editor steps are
        // pending, it has no body ref, or its body is not blank. It returns true both on release
        // and when the note no longer exists, so the cleanup below still runs for a missing note.
        val rel = noteStore.db.durable {
            val held = noteStore.dao.note(note)
            if (held != null) {
                if (held.title != made.optString("title") || noteStore.editorStepsPending(note)) {
                    return@durable false
                }
                val body = held.bodyRef ?: return@durable false
                // A body that reads as null also fails this test, because null != true.
                if (noteStore.body(body)?.isBlank() != true) return@durable false
                if (!held.archived) noteStore.archive(note)
                // A note open in the editor is archived but not purged.
                if (!keepForOnesself) {
                    purgeEntity(noteStore, "note", note)
                    taken = true
                }
            }
            true
        }
        // Only purged notes are added. A note that was only archived is still returned but not
        // added here.
        if (taken) {
            releasedNotes += note
        }
        if (!rel) {
            // The note was used: stop tracking it so it is never taken back.
            metadata(id) { it.remove("madeNote") }
            return null
        }
        // Detach the note only while the session still points at it.
        if (runtime.store.get(id).destination.noteId == note) {
            runtime.store.update(id) { it.copy(destination = it.destination.copy(noteId = null)) }
        }
        // The "note" key is removed only while it names this note, so a different id stored there
        // survives.
        metadata(id) { if (it.optString("note") == note) it.remove("note"); it.remove("madeNote") }
        LastMeeting.noteGone(context, id, note)
        // A folder stored as JSONObject.NULL is not a String, so null is passed.
        MeetingChoices.noteGone(context, id, note, made.opt("folder") as? String)
        wakeNotes()
        return note
    }

    // Deletes the owner's cancelled captures whose retention has passed and that have no
    // pending operation. A capture that fails to delete is logged and kept.
    // Returns the ids of the deleted captures.
    fun expireCancelledMeetings(now: Long = System.currentTimeMillis()): List<String> {
        checkOwner()
        val active = local.dao.pending().map { it.captureId }.toSet()
        // A row whose cancelledDeletesAt is null never expires. With a deadline of 1000, a call at
        // now = 1000 deletes it.
        return local.dao.rows()
            .filter { row ->
                row.owner == owner && !row.trashed &&
                    row.pause == "CANCELLED" &&
                    row.id !in active &&
                    cancelledDeletesAt(row)?.let { it <= now } == true
            }
            .mapNotNull { row ->
                try {
                    // The runtime session is deleted before the local row. If this throws, the row
                    // remains and is tried again on the next call.
                    runtime.store.delete(row.id, owner, true)
                    local.db.durable { local.dao.remove(row.id) }
                    row.id
                } catch (err: Exception) {
                    TechLog.e("CaptureUi", "Canceled meeting kept after its retention", err)
                    null
                }
            }
    }

    /** Legacy dictation recordings not yet imported. */
    fun legacy(): Int = File(context.filesDir, "recordings/dictation").listFiles()
        ?.count {
            // The key is "legacy:name:length", the same one linkLegacy() writes. A file whose size
            // has changed since import counts as new. A missing directory gives 0.
            it.extension == "m4a" && runtime.store.sessions.value.none { s ->
                s.owner == owner && s.source == "legacy:${it.name}:${it.length()}"
            }
        } ?: 0

    /** Imports legacy dictation recordings, skipping those already imported. */
    fun linkLegacy() {
        checkOwner()
        File(context.filesDir, "recordings/dictation").listFiles()
            ?.filter { it.extension == "m4a" }?.forEach { file ->
                val key = "legacy:${file.name}:${file.length()}"
                // Skips files already imported for this owner under the same name-and-length key.
                if (runtime.store.sessions.value.any { it.owner == owner && it.source == key }) return@forEach
                CaptureEngine(runtime.store).import(owner, CaptureKind.FILE, file.name, "audio/mp4",
                    { file.inputStream() }, source = key)
            }
        // Runs even when no file was imported.
        project()
    }

    fun transcriptionTarget(id: String, again: Boolean, separate: Boolean): String {
        checkOwner()
        val session = runtime.store.get(id)
        // A capture counts as archived when any chunk holds pcm.
        val archived = session.chunks.any { it.pcm }
        // A split is needed when the requested separation differs from the session's diarization
        // setting and some chunk has a job with no result yet.
        val split = session.options.diarization != separate &&
            session.chunks.any { it.jobId != null && runtime.store.result(session, it) == null }
        // For example, with again = false, separate = false and diarization = false, split is
        // false and the same id is returned.
        if (!again && !split && !(separate && archived)) return id
        if (id in transcribingAudio(local.dao.rows(), local.dao.pending())) {
            throw TranscriptionUnderWay(context.getString(R.string.cui_transcription_under_way))
        }
        // Replay needs the original audio of every chunk; without it the audio is gone.
        if (session.chunks.isEmpty() || session.chunks.any { !runtime.store.original(session, it).exists() }) throw AudioGone()
        // Replays the whole capture only when separation is requested and pcm chunks exist.
        return replay(id, whole = separate && archived)
    }
}
