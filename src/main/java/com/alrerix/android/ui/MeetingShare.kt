/*
 * Decides whether shared text is a short meeting notice and, if so, parks it in Compose state for
 * the meetings page instead of filing it as a note.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.meeting.LinkReading
import com.alrerix.android.meeting.MeetingLink

/**
 * A text carrying a meeting link, held as [pending] for the meetings page instead of being
 * stored as a note.
 */
object MeetingShare {
    /**
     * Compose state, so any composable reading it recomposes when offer sets it.
     */
    var pending by mutableStateOf<String?>(null)

    /** most text allowed around the link(s) for the text to still count as a meeting notice */
    const val AROUND_LINK_MAX = 60

    /**
     * Takes [text] as something to route instead of a note. True when it reads as a meeting link
     * with little text around it and was set as [pending].
     */
    fun offer(text: String): Boolean {
        val reading = MeetingLink.read(text)
        // One link or two links both qualify; any other reading returns false and leaves pending
        // untouched.
        if (reading !is LinkReading.Found && reading !is LinkReading.Two) return false
        // A text with 61 characters outside its links is rejected, while one with 60 still passes.
        if (MeetingLink.besidesLinks(text).length > AROUND_LINK_MAX) return false
        pending = text
        return true
    }
}
