/*
 * Reads the text on the system clipboard, for panels that offer to work on what was just copied.
 */
package com.alrerix.android.ui

import android.content.ClipboardManager
import android.content.Context

/** The clipboard's first item as text, or null when the clipboard is empty or holds only blank text. */
fun clipboardText(context: Context): String? {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return null
    val clip = clipboard.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    return clip.getItemAt(0).coerceToText(context)?.toString()?.takeIf { it.isNotBlank() }
}
