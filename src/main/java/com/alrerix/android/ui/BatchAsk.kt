/*
 * What an assistant question across the files of a finished batch reads: the file names for the
 * prompts, the notes the files were delivered into, and the text of files that went into no note,
 * as title and text pairs.
 */
package com.alrerix.android.ui

/** The sources of one ask across a batch's files. */
data class BatchAsk(
    val names: List<String>,
    val notes: List<String>,
    val loose: List<Pair<String, String>>,
)
