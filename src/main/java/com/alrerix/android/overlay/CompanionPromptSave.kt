/*
 * Holds one prompt edit and passes it to savePrompt on save, with the delete flag sent alongside
 * the id, name and instruction.
 */
package com.alrerix.android.overlay

import android.content.Context

class CompanionPromptSave(
    private val context: Context,
    private val id: String,
    private val name: String,
    private val instruction: String,
    private val delete: Boolean,
) {
    suspend fun save() {
        savePrompt(context, id, name, instruction, delete)
    }
}
