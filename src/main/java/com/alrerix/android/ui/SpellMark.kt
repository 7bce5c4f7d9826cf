package com.alrerix.android.ui

// One misspelled word: its span from `from` to `to`, the word itself, and its suggestions.
data class SpellMark(val from: Int, val to: Int, val word: String, val suggestions: List<String>)
