/*
 * Lists the first-use choices, each with a stable id and icon, and flags which choices involve
 * transcribed audio.
 */
package com.alrerix.android.ui

// What the user wants to do first; each entry has an id and a Material icon name.
enum class GuideIntent(
    val id: String,
    val icon: String,
) {
    /**
     * Ids are lowercase strings apart from the constant names, so a renamed entry keeps its id.
     */
    Dictate("dictate", "mic"),
    Transcribe("transcribe", "audio_file"),
    Meetings("meetings", "groups"),
    Notes("notes", "note_stack"),
    ;

    // True for the intents that work with transcribed audio.
    val transcribes get() = this == Transcribe || this == Meetings
}
