/*
 * Bridges AppViewModel to the generic overload, which stores each open note id in saved state and
 * reopens it once when restored with none open.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/** Keeps the open note in saveable state and, on the first check, reopens the kept note if
 *  none is open (e.g. after the activity was recreated). */
@Composable
fun RememberOpenNote(vm: AppViewModel) {
    val openNoteId = vm.openNoteId
    RememberOpenNote(openNoteId) { vm.openNote(it, read = false) }
}

@Composable
fun RememberOpenNote(open: String?, reopen: (String) -> Unit) {
    var kept by rememberSaveable { mutableStateOf<String?>(null) }
    var checked by remember { mutableStateOf(false) }
    LaunchedEffect(open) {
        // E.g. restored with kept "n1" and open null, so target is "n1" and reopen runs; later
        // runs see checked true and only copy open into kept, clearing it when a note closes.
        val target = kept.takeUnless { checked || open != null }
        checked = true
        if (target != null) reopen(target) else kept = open
    }
}
