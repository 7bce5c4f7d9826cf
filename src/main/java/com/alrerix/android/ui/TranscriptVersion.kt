/*
 * Pairs an EditorVersion with a section, its text and an optional audio link, and uses the
 * version's id.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.EditorVersion

data class TranscriptVersion(val version: EditorVersion, val section: String, val text: String, val audioLink: String?) {
    val id: String get() = version.id
}
