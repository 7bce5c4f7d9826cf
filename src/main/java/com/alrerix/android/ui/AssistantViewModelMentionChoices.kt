/*
 * Forwards mention choices to the callback, dropping any whose title is blank.
 */
package com.alrerix.android.ui

internal fun deliverMentionChoices(callback: (List<MentionChoice>) -> Unit, choices: List<MentionChoice>) {
    callback(choices.filter { it.title.isNotBlank() })
}
