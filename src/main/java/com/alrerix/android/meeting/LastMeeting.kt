/*
 * Keeps one last-visited meeting in app-private SharedPreferences and updates it as a recording
 * and its note progress. save overwrites every field, and read returns null until a url is stored.
 * recordingStarted attaches a session only while the url still matches. noteReady and noteGone
 * change the note only for the matching session, so late callbacks for an older meeting change
 * nothing.
 */
package com.alrerix.android.meeting

import android.content.Context
import android.content.SharedPreferences

/** The last meeting visited, kept in SharedPreferences across launches. */
object LastMeeting {
    data class Saved(
        val url: String,
        val passcode: String?,
        val noteId: String?,
        val sessionId: String?,
        val atMs: Long,
    )

    private const val PREFS = "alrerix-last-meeting"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(context: Context, saved: Saved) {
        // putString with null removes that key, so a null passcode, note or session clears any
        // earlier value.
        prefs(context).edit()
            .putString("url", saved.url)
            .putString("passcode", saved.passcode)
            .putString("note", saved.noteId)
            .putString("session", saved.sessionId)
            .putLong("at", saved.atMs)
            .apply()
    }

    fun read(context: Context): Saved? {
        val p = prefs(context)
        // Without a url there is no saved meeting. A missing timestamp reads as 0.
        val url = p.getString("url", null) ?: return null
        return Saved(
            url,
            p.getString("passcode", null),
            p.getString("note", null),
            p.getString("session", null),
            p.getLong("at", 0),
        )
    }

    fun recordingStarted(context: Context, url: String, sessionId: String) {
        read(context)?.let { if (it.url == url) save(context, it.copy(sessionId = sessionId)) }
    }

    fun noteReady(context: Context, sessionId: String, noteId: String) {
        read(context)?.let {
            if (it.sessionId == sessionId) save(context, it.copy(noteId = noteId))
        }
    }

    /** Undoes [noteReady] when that note is gone. */
    fun noteGone(context: Context, sessionId: String, noteId: String) {
        read(context)?.let {
            // Both ids must match, so a newer note for the same session is not cleared.
            if (it.sessionId == sessionId && it.noteId == noteId) {
                save(context, it.copy(noteId = null))
            }
        }
    }

    fun clear(context: Context) = prefs(context).edit().clear().apply()
}
