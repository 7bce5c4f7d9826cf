/*
 * A value pair of an Int position and a text string.
 */
package com.alrerix.android.ui

data class SpellBlock(val pos: Int, val text: String)
