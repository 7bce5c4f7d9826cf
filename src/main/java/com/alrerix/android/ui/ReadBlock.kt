/*
 * Sealed set of content block kinds, so any exhaustive when over ReadBlock must handle each case
 * and fails to compile when a kind is added.
 */
package com.alrerix.android.ui

import androidx.compose.ui.text.AnnotatedString

internal sealed interface ReadBlock {
    data class Heading(val level: Int, val text: AnnotatedString) : ReadBlock
    data class Paragraph(val text: AnnotatedString) : ReadBlock
    data class Item(
        val text: AnnotatedString,
        val marker: String,
        val checked: Boolean?,
        val depth: Int,
    ) : ReadBlock

    /**
     * Turn, Code and Transcript hold plain strings, while the other text kinds carry styled
     * AnnotatedString.
     */
    data class Turn(val name: String, val time: String, val text: String) : ReadBlock
    data class Quote(val text: AnnotatedString) : ReadBlock
    data class Code(val text: String) : ReadBlock
    data class Transcript(val label: String) : ReadBlock
    object Rule : ReadBlock
}
