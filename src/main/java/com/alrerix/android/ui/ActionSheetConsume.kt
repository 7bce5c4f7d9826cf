/*
 * Blocks every pointer event from reaching the action sheet's descendants.
 */
package com.alrerix.android.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Consume every pointer event on the initial pass. */
internal suspend fun AwaitPointerEventScope.consumeActionSheetPointers() {
    while (true) {
        // The Initial pass reaches this handler before descendants, so they only ever see changes
        // that are already consumed.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
    }
}
