package com.alrerix.android.assistant

/** A replacement hunk: the range [from, to) holding [old], to be
 *  replaced with [replacement]. */
data class AssistantHunk(val from: Int, val to: Int, val old: String, val replacement: String)
