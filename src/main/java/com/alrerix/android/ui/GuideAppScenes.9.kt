/*
 * Renders one of three screens of a guided practice inside a constrained box, chosen by the state
 * of practice: a note list, an assistant chat, or the finished folder view. Clicks are routed back
 * into practice through practice.pass(0), onAskChipClicked and onApprovalsAction. rejectedState is
 * shared by isAiRejected, onAskChipClicked and onApprovalsAction, which lets a rejection note
 * appear above the ask chip. The branches are tested in order, so the practice.on(0) check wins
 * before practice.done is read.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

// Content of the assistant practice layout. It uses these members declared elsewhere in this file:
//   private fun StageRow(kind: String, text: String, detail: String? = null, flag: Boolean = false, extra: String? = null, onClick: (() -> Unit)? = null)
//   private fun FollowEnd(state: ScrollState, flag: Boolean)
//   private fun StageApprovals(items: List<Pair<String, String>>, count: Int, practice: Practice, onAction: () -> Unit)
//   private fun AskPill(flag: Boolean, onClick: () -> Unit)
//   private fun AskChip(text: String, flag: Boolean, onClick: () -> Unit)
//   private fun isAiRejected(state: MutableState<Boolean>): Boolean
//   private fun onAskChipClicked(practice: Practice, state: MutableState<Boolean>)
//   private fun onApprovalsAction(practice: Practice, state: MutableState<Boolean>)
@Composable
internal fun BoxWithConstraintsScope.GuideAppScreen(
    practice: Practice,
    notes: List<String>,
    palette: NotesPalette,
    request: String,
    folderName: String,
    rejectedState: MutableState<Boolean>,
) {
    if (practice.on(0)) {
        // Step 0: the plain note list with the button that opens the assistant.
        Column(Modifier.fillMaxSize()) {
            StageBar("description", et("Notas", "Notes"))
            // weight(1f) gives the scrolling list whatever height is left, which keeps AskPill
            // pinned below it however many notes there are.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                for (note in notes) {
                    StageRow("description", note)
                }
            }
            AskPill(true) { practice.pass(0) }
        }
    } else if (!practice.done) {
        // Assistant chat: the request, then the proposed actions awaiting approval.
        Column(Modifier.fillMaxSize()) {
            StageBar("auto_awesome", stringResource(R.string.library_ai))
            // The same scroll state drives both FollowEnd and the verticalScroll modifier below;
            // separate states would leave FollowEnd acting on a list nobody scrolls.
            val scroll = rememberScrollState()
            FollowEnd(scroll, practice.on(2))
            Column(
                Modifier.weight(1f).verticalScroll(scroll).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (practice.on(1)) {
                    // The rejection text appears only when isAiRejected returns true for the
                    // shared state, and it is placed above the chip that retries the request.
                    if (isAiRejected(rejectedState)) {
                        NText(stringResource(R.string.guide_ai_rejected), 13, palette.ter)
                    }
                    AskChip(request, true) { onAskChipClicked(practice, rejectedState) }
                } else {
                    ChatLine(request, true)
                    NText(stringResource(R.string.guide_ai_reply), 14)
                    // notes must hold at least one entry here, since notes[0] is read; the count 2
                    // matches the two proposed actions in the list.
                    StageApprovals(
                        listOf("create_folder" to folderName, "move_note" to notes[0]),
                        2,
                        practice,
                    ) { onApprovalsAction(practice, rejectedState) }
                }
            }
        }
    } else {
        // Done: the new folder with the notes moved into it.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            StageBar("folder", et("Notas", "Notes"))
            // The detail line joins every note with a middle dot, so notes A and B give "A · B".
            StageRow("folder", folderName, notes.joinToString(" \u00b7 "))
            for (note in notes) {
                // The start padding of 24dp indents each note under the folder row.
                Box(Modifier.padding(start = 24.dp)) {
                    StageRow("description", note)
                }
            }
        }
    }
}
