/*
 * Keeps one selection state across recompositions of this call site.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberNotesSelectionState(): NotesSelectionState = remember { NotesSelectionState() }
