/*
 * Immutable value tying a text fragment to two Int positions, pos and start.
 */
package com.alrerix.android.ui

data class GrammarPiece(val pos: Int, val start: Int, val text: String)
