/*
 * Practice counts as done once copied, and, if pasting is expected, once the field holds the
 * dictated text.
 */
package com.alrerix.android.permissions

object PracticeProgress {
    fun done(copied: Boolean, pastes: Boolean, field: String, dictated: String?): Boolean =
        copied && (!pastes || dictated?.trim()?.takeIf(String::isNotEmpty)?.let { field.contains(it) }
            ?: field.isNotBlank())
}
