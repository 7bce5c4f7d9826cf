/*
 * Immutable search entry with a string id, an integer module, a title and a subtitle, compared by
 * value.
 */
package com.alrerix.android.ui

data class LibrarySearchEntry(val id: String, val module: Int, val title: String, val subtitle: String)
