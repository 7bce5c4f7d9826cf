/*
 * Draws the translate practice as a guided walkthrough. practice.at and practice.on(n) decide
 * which chat lines, which reply text and which overlay appear. Each control moves the walkthrough
 * forward only by calling practice.pass with its own step number. The steps run in this order: 0
 * is hold-to-select on the reply, 1 is picking translate from the bubble menu, 2 is replace in the
 * result sheet, and 3 is send. fanPage is shared state: the bubble opens and closes the menu, and
 * the menu clears it once translate is picked.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.FanPage
import com.alrerix.android.overlay.FigureState
import com.alrerix.android.overlay.ResultModel

// Body of the translate practice: the chat lines, the hold-to-select reply bar, the send control
// and the result, menu and bubble overlays.
@Composable
private fun BoxWithConstraintsScope.PracticeLayoutContent(
    practice: Practice,
    resultTitle: String,
    resultText: String,
    right: String,
    palette: NotesPalette,
    english: Boolean,
    wrong: String,
    fanPage: MutableState<FanPage?>,
) {
    Column(Modifier.fillMaxSize()) {
        StageBar("forum", stringResource(R.string.guide_tr_contact))
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The incoming message text is picked by english, and so is the thank-you line below.
            ChatLine(stringResource(if (english) R.string.guide_tr_message_en else R.string.guide_tr_message_es), me = false)
            // Once the practice is done, the right reply and a thank-you are added below the
            // message.
            if (practice.done) {
                ChatLine(right, me = true)
                ChatLine(stringResource(if (english) R.string.guide_tr_thanks_en else R.string.guide_tr_thanks_es), me = false)
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .background(palette.raised)
                .padding(start = 8.dp, top = 6.dp, end = 64.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // After completion the reply slot shows plain message text instead of the
                // selectable transcript.
                if (practice.done) {
                    NText(
                        stringResource(R.string.guide_message),
                        size = 14,
                        color = palette.ter,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    )
                } else {
                    // The reply shows the wrong transcript until at reaches 3 and the right one
                    // after that. For example, at 2 still shows wrong and at 3 shows right.
                    val transcript = if (practice.at >= 3) right else wrong
                    // The second argument is true only while at is 1 or 2. Only step 0's pass is
                    // wired to this hold.
                    HoldToSelect(
                        transcript,
                        practice.at in 1..2,
                        practice.on(0),
                    ) { practice.pass(0) }
                }
            }
            val sendLabel = stringResource(R.string.guide_send)
            TouchIcon(
                "send",
                sendLabel,
                cue(Modifier, practice.on(3), CircleShape),
                palette.primary,
            ) { practice.pass(3) }
        }
    }
    // Only one overlay group shows at a time. The result sheet shows while step 2 is on. Otherwise
    // the menu and bubble show only while at is below 2, so from step 3 on neither appears.
    if (practice.on(2)) {
        ResultSheet(ResultModel("", true, null, resultTitle, resultText, right, false, null, true, null)) {
            // Only the replace action advances. Any other id leaves the sheet showing.
            if (it == "replace") practice.pass(2)
        }
    } else if (practice.at < 2) {
        if (fanPage.value != null) {
            StageMenu(fan(FanPage.ACTIONS), { id ->
                if (id == "translate" && practice.on(1)) {
                    fanPage.value = null
                    practice.pass(1)
                }
            })
        }
        StageBubble(
            FigureState.IDLE,
            practice.on(1),
            {
                if (practice.on(1)) {
                    // A tap toggles the menu open or closed, while the second handler below only
                    // opens it.
                    fanPage.value = if (fanPage.value == null) FanPage.ACTIONS else null
                }
            },
            {
                if (practice.on(1)) {
                    fanPage.value = FanPage.ACTIONS
                }
            },
            Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 56.dp),
        )
    }
}
