/*
 * Holds one pick from a mention list: its type, id and title.
 */
package com.alrerix.android.ui

data class MentionChoice(val type: String, val id: String, val title: String)
