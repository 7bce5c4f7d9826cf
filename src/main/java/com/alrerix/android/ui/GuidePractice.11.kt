/*
 * Builds a guided read-aloud practice screen in two steps, each tracked by the shared practice
 * object. Step 0 is a hold-to-select gesture over a mock article; step 1 is tapping the floating
 * bubble to open its fan and picking "read". Picking "read" opens a reading sample, which replaces
 * the bubble and the menu until its callback clears it. Two pieces of local state, the open fan
 * page and whether the sample is shown, decide which overlays are composed.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.FanPage
import com.alrerix.android.overlay.FigureState

/**
 * holdLabel is the text of the hold target, and sampleOn is passed straight to ReadingSample as
 * offered.
 */
@Composable
private fun ReadAloudPractice(practice: Practice, holdLabel: String, sampleOn: Boolean) {
    val palette = rememberNotesPalette()
    // Null means the fan is closed; only FanPage.ACTIONS is ever assigned, so this works as an
    // open/closed flag.
    var fanPage by remember { mutableStateOf<FanPage?>(null) }
    // Setting this swaps the bubble and menu for the sample and disarms the hold gesture; only the
    // ReadingSample callback resets it.
    var sampleShown by remember { mutableStateOf(false) }
    PracticeLayout {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StageBar("public", stringResource(R.string.guide_read_site))
            Column(
                modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 72.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                NText(stringResource(R.string.guide_read_headline), size = 16, weight = FontWeight.SemiBold)
                NText(
                    stringResource(R.string.guide_read_byline),
                    size = 12,
                    color = palette.ter,
                )
                // The practiced gesture: armed from step 1 until the sample
                // passage is shown.
                HoldToSelect(
                    text = holdLabel,
                    armed = practice.at >= 1 && !sampleShown,
                    done = practice.on(0),
                ) { practice.pass(0) }
                NText(stringResource(R.string.guide_read_p2), size = 14, color = palette.sec, modifier = Modifier.padding(horizontal = 6.dp))
            }
        }
        // Exactly one branch is composed, so the bubble and the stage menu are gone while the
        // sample is up.
        if (sampleShown) {
            ReadingSample(offered = sampleOn) { sampleShown = false }
        } else {
            // The stage menu is shown while the bubble's fan page is open;
            // "read" closes it and shows the sample passage.
            if (fanPage != null) {
                StageMenu(
                    model = fan(FanPage.ACTIONS),
                    onPick = onPick@{ id ->
                        // Picking "read" shows the sample passage and ticks the step.
                        if (id != "read" || !practice.on(1)) return@onPick
                        // The fan is closed before the sample is shown, so dismissing the sample
                        // brings back a closed bubble rather than the open menu.
                        fanPage = null
                        sampleShown = true
                        practice.pass(1)
                    },
                    active = true,
                )
            }
            // The bubble is composed after the article column, so it draws over the article in the
            // bottom-end corner.
            StageBubble(
                state = FigureState.IDLE,
                on = practice.on(1),
                onTap = {
                    // Tapping toggles the fan open and closed.
                    if (practice.on(1)) fanPage = if (fanPage == null) FanPage.ACTIONS else null
                },
                openMenu = { // opens the actions fan
                    if (practice.on(1)) fanPage = FanPage.ACTIONS
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
            )
        }
    }
}
