/*
 * Renders one guided-practice stage inside a constrained box, choosing what to show from the
 * practice position and the open fan page. A local inside flag is set by tapping the bubble on the
 * take step, and it routes composition to the take screen until that screen restarts or passes.
 * Otherwise an open page adds the menu, and the bubble is always drawn.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.overlay.FanModel
import com.alrerix.android.overlay.FanPage
import com.alrerix.android.overlay.FigureState

// Picks between the take step, the menu and the speech bubble for the current practice stage.
@Composable
private fun BoxWithConstraintsScope.BubbleScript(
    practice: Practice, page: FanPage?, open: (FanPage?) -> Unit,
    phrase: String, holdStep: Int, takeStep: Int, model: FanModel,
    onAction: (String) -> Unit, onPrompt: (String) -> Unit = {}, onOutput: (String) -> Unit = {},
) {
    var inside by remember { mutableStateOf(false) }
    // The take screen needs both the flag and the practice at takeStep + 1, and returning early
    // hides the menu and bubble.
    if (inside && practice.at == takeStep + 1) {
        StageTake(phrase,
            remember(practice, takeStep) { { inside = false; practice.restart(takeStep) } },
            remember(practice, takeStep) { { inside = false; practice.pass(takeStep + 1) } },
        )
        return
    }
    if (page != null) {
        // A "back" id reopens the actions page instead of reaching onAction.
        StageMenu(model,
            remember(open, onAction) { { id -> if (id == "back") open(FanPage.ACTIONS) else onAction(id) } },
            onPrompt, onOutput,
        )
    }
    // For example, holdStep 2 and takeStep 5 hold for at 2, 3 and 4.
    val hold = practice.at in holdStep until takeStep
    val mood = when {
        practice.done -> FigureState.SUCCESS
        else -> FigureState.IDLE
    }
    val locked = (hold && page == null) || practice.on(takeStep)
    StageBubble(
        mood, locked,
        remember(page, open, practice, takeStep) {
            {
                // A tap first closes any open page, and only with no page open can it start the
                // take.
                if (page != null) open(null)
                else if (practice.on(takeStep)) { inside = true; practice.pass(takeStep) }
            }
        },
        remember(hold, open) { { if (hold) open(FanPage.ACTIONS) } },
        Modifier.align(Alignment.BottomEnd).padding(8.dp),
    )
}
