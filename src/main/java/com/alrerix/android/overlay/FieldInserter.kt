/*
 * One suspend insertion that takes text, a mode, an authorization check and a pre-mutation hook,
 * and returns a Delivery.
 */
package com.alrerix.android.overlay

/**
 * Inserts text into the field identified by an id.
 */
interface FieldInserter {

    suspend fun insert(
        id: String,
        text: String,
        mode: InsertMode,
        stillAuthorized: () -> Boolean,
        beforeMutation: suspend () -> Unit,
    ): FieldFocusAccessibilityService.Delivery
}
