/*
 * Stores a single meeting draft (url, text, id and owner) in private shared preferences. save
 * writes it, read filters it by owner and clear wipes it. recover runs once the meeting is closed:
 * it reads the owner's draft, trims it and passes it to keep, which by default calls toNote.
 * toNote derives a note key on the calling thread and then runs writeNote through BackgroundWork.
 * writeNote creates the note, clears the draft if it still matches and shows a notice. Recovering
 * the same unchanged draft twice yields the same key.
 */
package com.alrerix.android.meeting

import android.content.Context
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.BackgroundWork
import com.alrerix.android.flows.tr
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.ui.InAppNotices
import java.util.UUID

/**
 * Keeps the one pending meeting draft and turns it into a note when it is recovered.
 */
object MeetingDraft {
    private const val PREFS = "alrerix-meeting-draft"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Saves the draft. Blank clears. */
    fun save(
        context: Context,
        url: String,
        text: String,
        owner: String? = CaptureRuntime.owner(context),
    ) {
        // Blank text wipes the whole store, including the id, so a later save for the same url
        // gets a new id.
        if (text.isBlank()) { clear(context); return }
        // The id stays while the url is the same, so the note key derived from it stays stable.
        val current = prefs(context)
        // The stored id is kept only when the stored url matches. A different url, or no draft at
        // all, gets a fresh random UUID.
        val id = current.getString("id", null)
            ?.takeIf { current.getString("url", null) == url }
            ?: UUID.randomUUID().toString()
        prefs(context).edit()
            .putString("url", url)
            .putString("text", text)
            .putString("id", id)
            .putString("owner", owner)
            .apply()
    }

    /** What this owner's draft holds. */
    fun read(
        context: Context,
        owner: String? = CaptureRuntime.owner(context),
    ): Pair<String, String>? {
        val store = prefs(context)
        // A draft saved by another owner is not shown; one without an owner is.
        if (store.getString("owner", null)?.let { it != owner } == true) return null
        val url = store.getString("url", null) ?: return null
        val text = store.getString("text", null) ?: return null
        // A stored blank text also yields null.
        return (url to text).takeIf { text.isNotBlank() }
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * Returns a name-based UUID when the url still matches and the trimmed stored text equals
     * text; otherwise it returns a random one. Example: a stored " hi " with id X keys as the UUID
     * of "meeting-draft:X:hi" on every call.
     */
    internal fun noteKey(context: Context, url: String, text: String): String {
        val current = prefs(context)
        val id = current.getString("id", null)
            ?.takeIf { current.getString("url", null) == url }
            ?: return UUID.randomUUID().toString()
        val persisted = current.getString("text", null)?.trim()
        return if (persisted == text) {
            UUID.nameUUIDFromBytes("meeting-draft:$id:$text".toByteArray()).toString()
        } else {
            UUID.randomUUID().toString()
        }
    }

    /** Saves [text] as a note in the background. */
    fun toNote(context: Context, url: String, text: String, platform: MeetingPlatform) {
        val app = context.applicationContext
        // The key is taken from the draft as it stands now, before the background work starts.
        val key = noteKey(app, url, text)
        BackgroundWork.thread(
            app,
            "meeting",
            "alrerix-meeting-notes",
            {
                // Builds the failure notice, which repeats the unsaved text.
                tr(
                    "Tus notas de la reunión no se guardaron: {0}",
                    "Your meeting notes were not saved: {0}",
                    text,
                )
            },
        ) {
            writeNote(app, url, text, platform, key)
        }
    }

    // Writes the note; the draft is cleared only if it still holds what was written.
    internal fun writeNote(
        app: Context,
        url: String,
        text: String,
        platform: MeetingPlatform,
        key: String,
    ) {
        val title = tr(
            "Notas de la reunión de {0}",
            "Notes from the {0} meeting",
            platformName(platform),
        )
        NotesRepository.createNote(app, title, text, captureRequestId = key, owner = CaptureRuntime.owner(app))
        // The draft is cleared only if it still holds the same url and trimmed text, so a draft
        // edited in the meantime is kept.
        read(app).let { draft ->
            if (draft != null && draft.first == url && draft.second.trim() == text) clear(app)
        }
        InAppNotices.show(tr(
            "Lo que escribiste quedó en la nota «{0}».",
            "What you wrote is in the note “{0}”.",
            title,
        ))
    }

    /**
     * Hands a pending draft of [owner] to [keep], which by default saves it as a note.
     * False when the meeting is open, no owner is given, or no draft is pending.
     */
    fun recover(
        context: Context,
        meetingOpen: Boolean = VirtualMeeting.open,
        owner: String? = CaptureRuntime.owner(context),
        keep: (String, String, MeetingPlatform) -> Unit = { url, text, platform ->
            toNote(context, url, text, platform)
        },
    ): Boolean {
        // While the meeting is open, or without an owner, the draft stays stored and untouched.
        if (meetingOpen || owner == null) return false
        val (url, text) = read(context, owner) ?: return false
        val clean = text.trim()
        // A url that MeetingLink cannot parse falls back to ZOOM. The draft itself is cleared
        // later, by writeNote.
        keep(url, clean, MeetingLink.parse(url)?.platform ?: MeetingPlatform.ZOOM)
        return true
    }
}
