/*
 * A null id returns early, and clearing it before openPanel means a repeated call finds nothing to
 * open.
 */
package com.alrerix.android.ui

/** Consume the pending beside-note once: open it in the workspace panel. */
internal fun consumeBesideNote(vm: AppViewModel, openPanel: (String) -> Unit) {
    val beside = vm.besideNoteId ?: return
    vm.besideNoteId = null                              // consume once
    openPanel(beside)
}
