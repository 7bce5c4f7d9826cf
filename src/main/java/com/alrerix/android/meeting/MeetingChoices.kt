/*
 * Remembers the meeting choices for a single URL in private shared preferences. save overwrites
 * the stored URL and choices, read returns them only when the requested URL matches, and applyTo
 * merges them into a payload. The note helpers look up the last meeting's URL by session id and
 * rewrite its kept note and folder.
 */
package com.alrerix.android.meeting

import android.content.Context
import android.content.SharedPreferences

import com.alrerix.android.capture.SpeakerCount

import org.json.JSONObject

/**
 * The choices made for a meeting, kept under its URL so they can be applied
 * to a payload later.
 */
object MeetingChoices {
    private const val PREFS = "alrerix-meeting-choices"

    /** The keys of the choices that are kept. */
    private val KEYS = listOf(
        "note", "folder", "anchor", "baseHash",
        "slot", "target", "summary", "language", "diarization", "expectedSpeakers",
    )

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Keeps the known keys of the choices under the given URL, replacing what was kept before. */
    fun save(context: Context, url: String, choices: JSONObject) {
        val kept = JSONObject()
        // Old choices are brought to the current speaker format first.
        SpeakerCount.migrate(choices)
        // Only listed keys are copied, so unknown keys in choices are dropped; a key holding
        // JSONObject.NULL is kept and written as null.
        for (key in KEYS) if (choices.has(key)) kept.put(key, choices.get(key))
        prefs(context)
            .edit()
            .putString("url", url)
            .putString("choices", kept.toString())
            .apply()
    }

    fun read(context: Context, url: String?): JSONObject? {
        val prefs = prefs(context)
        // Only one URL is stored, so saving for another meeting makes this return null for the
        // earlier one.
        if (url == null || prefs.getString("url", null) != url) return null
        return prefs.getString("choices", null)?.let { raw ->
            runCatching { JSONObject(raw) }.getOrNull()?.let { SpeakerCount.migrate(it) }
        }
    }

    /** The choices kept for the last meeting, only if it is this session. */
    fun forSession(context: Context, sessionId: String): JSONObject? {
        val capture = LastMeeting.read(context)?.takeIf { it.sessionId == sessionId } ?: return null
        return read(context, capture.url)
    }

    /**
     * Writes the kept choices into the payload; a key kept as null is removed.
     * With keepNote, the payload's own non-blank note wins.
     */
    fun applyTo(payload: JSONObject, choices: JSONObject, keepNote: Boolean): JSONObject {
        SpeakerCount.migrate(choices)
        // The payload's note is captured before the loop overwrites it, and only when keepNote is
        // set and the note is present, non-null and not blank.
        val own = payload.optString("note")
            .takeIf { keepNote && payload.has("note") && !payload.isNull("note") }
            ?.takeIf { it.isNotBlank() }
        for (key in KEYS) {
            if (!choices.has(key)) continue
            // A kept null means the choice was cleared, so the key is removed from the payload
            // instead of being set.
            if (choices.isNull(key)) payload.remove(key) else payload.put(key, choices.get(key))
        }
        if (own != null) payload.put("note", own)
        return payload
    }

    /** The note now exists: it is kept and the folder cleared. */
    fun noteReady(context: Context, sessionId: String, noteId: String) {
        val url = LastMeeting.read(context)?.takeIf { it.sessionId == sessionId }?.url ?: return
        // Setting folder to null makes a later applyTo remove folder from the payload.
        val gesture = (read(context, url) ?: JSONObject()).put("note", noteId).put("folder", JSONObject.NULL)
        save(context, url, gesture)
    }

    /** If the kept note is this one, it is cleared and the given folder put back. */
    fun noteGone(context: Context, sessionId: String, noteId: String, folder: String?) {
        val url = LastMeeting.read(context)?.takeIf { it.sessionId == sessionId }?.url ?: return
        val gesture = read(context, url) ?: return
        // A different or missing kept note leaves the choices untouched.
        if (gesture.optString("note") != noteId) return
        save(context, url, gesture.put("note", JSONObject.NULL)
            .put("folder", folder ?: JSONObject.NULL))
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
