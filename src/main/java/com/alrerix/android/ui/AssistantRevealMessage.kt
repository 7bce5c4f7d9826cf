/*
 * Suspend step that scrolls a message into view once, at the first run where its row id differs
 * from the last revealed id.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import com.alrerix.android.assistant.AssistantDisplayMessage
import kotlinx.coroutines.CoroutineScope

private class AssistantRevealMessage(
    private val message: AssistantDisplayMessage,
    private val conversation: LazyListState,
    private val whole: BringIntoViewRequester,
    private val revealed: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Wait one frame, then bring a newly shown message into view unless the user is scrolling.
        withFrameNanos { }
        // Comparing with revealed.value limits the scroll to one per message, so repeated runs for
        // the same row id skip it.
        if (revealed.value != message.row.id && !conversation.isScrollInProgress) {
            whole.bringIntoView()
        }
        // Recorded even when the scroll was skipped because the user was scrolling, so later runs
        // for this message do not scroll.
        revealed.value = message.row.id
    }
}
