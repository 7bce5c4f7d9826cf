package com.alrerix.android.ui

/**
 * How the notes page shows the notes: as a list or as a grid.
 */
internal enum class NotesLayout { List, Grid }
