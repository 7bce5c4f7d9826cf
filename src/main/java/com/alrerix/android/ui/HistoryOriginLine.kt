/*
 * Writes a history row's origin line: the origin joined to a message count, plus a second
 * warning-coloured text from a(A.Awaiting) when awaiting is true.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal class HistoryOriginLine(
    private val origin: String,
    private val count: Int,
    private val palette: NotesPalette,
    private val awaiting: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only a count of exactly 1 uses the singular wording. A count of 0 or 3 gives the plural,
        // for example "3 messages".
        val messages =
            if (count == 1) {
                et("1 mensaje", "1 message")
            } else {
                et("$count mensajes", "$count messages")
            }
        NText("$origin · $messages", size = 13, color = palette.ter, maxLines = 1)
        if (awaiting) {
            NText(a(A.Awaiting), size = 13, color = palette.warn, maxLines = 1)
        }
    }
}
