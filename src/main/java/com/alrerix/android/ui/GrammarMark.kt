/*
 * Immutable value pairing two Int positions with find and replace text, a kind and a note.
 */
package com.alrerix.android.ui

data class GrammarMark(val from: Int, val to: Int, val find: String, val replace: String,
    val kind: String, val note: String)
