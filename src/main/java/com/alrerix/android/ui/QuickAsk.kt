/*
 * Defines the assistant's quick-ask shortcuts, each an icon name with label and prompt string
 * resources, and picks which three to show from the thread type and whether the note was
 * transcribed.
 */
package com.alrerix.android.ui

import androidx.annotation.StringRes
import com.alrerix.android.R
import com.alrerix.android.net.Note

enum class QuickAsk(
    val icon: String,
    @param:StringRes val label: Int,
    @param:StringRes val prompt: Int,
) {
    Summary("summarize", R.string.assistant_quick_summary, R.string.assistant_quick_summary_prompt),
    Agreed("handshake", R.string.assistant_quick_agreed, R.string.assistant_quick_agreed_prompt),
    Tasks("add_task", R.string.assistant_quick_tasks, R.string.assistant_quick_tasks_prompt),
    Tags("sell", R.string.assistant_quick_tags, R.string.assistant_quick_tags_prompt),
    Search("manage_search", R.string.assistant_quick_search, R.string.assistant_quick_search_prompt),
    Folders("create_new_folder", R.string.assistant_quick_folders, R.string.assistant_quick_folders_prompt),
    Notes("note_add", R.string.assistant_quick_notes, R.string.assistant_quick_notes_prompt);

    companion object {
        /**
         * A note counts as transcribed if it came from live or transcription sources or has a
         * non-blank audio link.
         */
        fun transcribed(note: Note): Boolean =
            note.source == "live" || note.source == "transcription" ||
                !note.audioUrl.isNullOrBlank()

        fun of(
            noteThread: Boolean,
            starters: Boolean,
            transcribed: Boolean,
        ): List<QuickAsk> = when {
            // Checks run in order, so a note thread ignores starters, and with neither flag no
            // shortcuts appear.
            noteThread && transcribed -> listOf(Summary, Agreed, Tasks)
            noteThread -> listOf(Summary, Tasks, Tags)
            starters -> listOf(Search, Folders, Notes)
            else -> emptyList()
        }
    }
}
