/*
 * Tells the caller whether the attachment went to Downloads or the clipboard.
 */
package com.alrerix.android.ui

enum class NoteFileResult {
    Copied,
    Saved,
}
