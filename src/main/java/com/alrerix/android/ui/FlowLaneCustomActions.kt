/*
 * Sets the card's semantics so accessibility services offer one custom action, labelled by
 * openActions, that calls openCard and reports success.
 */
package com.alrerix.android.ui

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

// Attaches the open-card custom action, labeled by the resolved actions string.
internal class FlowLaneCustomActions(
    private val openActions: String,
    private val openCard: () -> Unit,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Assigning this property replaces the whole custom action list for this node.
        semantics.customActions = listOf(
            CustomAccessibilityAction(openActions) { openCard(); true },
        )
    }
}
