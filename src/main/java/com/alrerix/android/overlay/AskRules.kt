/*
 * Builds the two texts an ask sends, putting copied text first when there is any and the fixed
 * instruction second when there is none.
 */
package com.alrerix.android.overlay

/**
 * Ask send rules: with copied text, the copied text goes first and the request second; without
 * it, the request goes first with a fixed instruction.
 */
object AskRules {
    const val ALONE = "Answer or carry out this request."

    fun send(request: String, copied: String?): Pair<String, String> {
        // Copied text that is blank or only whitespace counts as none.
        val reference = copied?.trim()?.takeIf { it.isNotEmpty() }
        return if (reference != null) {
            reference to request.trim()
        } else {
            request.trim() to ALONE
        }
    }
}
