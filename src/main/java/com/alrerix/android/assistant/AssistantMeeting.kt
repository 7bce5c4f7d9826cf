/*
 * Pairs a meeting key and title with a reference and an optional note id.
 */
package com.alrerix.android.assistant

data class AssistantMeeting(val key: String, val title: String, val reference: String, val noteId: String? = null)
