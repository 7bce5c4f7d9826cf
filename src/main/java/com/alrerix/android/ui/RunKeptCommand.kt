/*
 * Sends one fixed command to the editor controller, and does so only if the kept gate invokes the
 * block it is given.
 */
package com.alrerix.android.ui

import com.alrerix.android.editor.EditorController

/**
 * Run the AND-053 editor command through [kept], which decides whether the
 * given block is run.
 */
internal suspend fun runKeptCommand(
    kept: (() -> Unit) -> Unit,
    controller: EditorController,
) {
    kept { controller.command("AND-053") }
}
