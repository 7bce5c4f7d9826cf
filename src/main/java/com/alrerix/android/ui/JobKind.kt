/*
 * Lists the row kinds, each paired with an icon name string; JobType sets group these kinds for
 * the history filter.
 */
package com.alrerix.android.ui

/** Row kind and the name of its icon. */
enum class JobKind(val icon: String) {
    TRANSCRIBE("groups"), LINK("link"), BATCH("library_music"), RECORDING("mic"),
    DELIVER("note_add"), SUMMARY("summarize"), TRANSLATE("translate"),
    READING("volume_up"), ASSISTANT("auto_awesome"), DOCUMENT("description"),
}
