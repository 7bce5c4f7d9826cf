/*
 * A sealed set of block kinds that text is split into, so a when over MdBlock must handle every
 * kind.
 */
package com.alrerix.android.ui

sealed interface MdBlock {
    /** Пустая строка. */
    object Blank : MdBlock
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data class Quote(val text: String) : MdBlock
    /**
     * marker keeps the list item's own marker text, whether the list is ordered or not.
     */
    data class ListItem(val text: String, val ordered: Boolean, val marker: String) : MdBlock
    data class CodeBlock(val code: String, val language: String?) : MdBlock
}
