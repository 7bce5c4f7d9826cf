/*
 * Validated prompt. Construction throws IllegalArgumentException when the id has characters other
 * than letters, digits and hyphens, or when the title or instruction is blank or too long.
 */
package com.alrerix.android.overlay

data class CompanionPrompt(
    val id: String,
    val title: String,
    val instruction: String,
) {
    init {
        require(id.matches(Regex("[A-Za-z0-9-]+")))
        require(title.isNotBlank() && title.length <= 80)
        require(instruction.isNotBlank() && instruction.length <= 8000)
    }
}
