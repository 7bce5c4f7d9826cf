/*
 * Immutable value bundling a text, a truncated flag and a list of GrammarPiece values.
 */
package com.alrerix.android.ui

data class GrammarSource(val text: String, val truncated: Boolean, val pieces: List<GrammarPiece>)
