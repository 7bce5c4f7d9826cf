/*
 * Holds a note's title and content as one value.
 */
package com.alrerix.android.ui

data class SampleNote(val title: String, val content: String)
