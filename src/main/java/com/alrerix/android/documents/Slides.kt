package com.alrerix.android.documents

/** Slide text, one list of strings per slide, and whether the deck was cut short. */
data class Slides(val slides: List<List<String>>, val truncated: Boolean = false)
