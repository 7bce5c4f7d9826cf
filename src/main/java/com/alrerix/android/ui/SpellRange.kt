package com.alrerix.android.ui

// A misspelled word: where it sits and how to fix it.
data class SpellRange(val offset: Int, val length: Int, val suggestions: List<String>)
