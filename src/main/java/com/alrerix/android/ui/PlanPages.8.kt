/*
 * Builds the Compose text telling users where their plan is managed, keyed on the Play-edition
 * flag. playPlanWebText reads the play_plan_web string only when the flag is true and otherwise
 * yields null, and every other helper branches on that null. PlanManagedNote then falls back to a
 * bilingual account message, withPlayPlanWeb leaves the caller's text unchanged, and
 * PlayPlanWebLine shows nothing. The "play-plan-web" test tag is attached only when the hint is
 * shown.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

/** Info row saying where the plan is managed; shows the Play-build web hint when there is one. */
@Composable
private fun PlanManagedNote(modifier: Modifier) =
    with(LocalNotesPalette.current) {
        // Read once so the shown text and the test-tag choice below rest on the same null check.
        val playWeb = playPlanWebText()
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("info", 17, ter)
            NText(
                text = playWeb ?: et("Tu plan se administra desde tu cuenta.", "Your plan is managed from your account."),
                size = 12,
                color = ter,
                modifier = if (playWeb != null) Modifier.testTag("play-plan-web") else Modifier,
            )
        }
    }

/**
 * Play-build hint that plan management happens on the web.
 * Returns null when this is not the Play edition.
 */
@Composable
fun playPlanWebText(play: Boolean = LocalPlayEdition.current): String? =
    if (play) stringResource(R.string.play_plan_web) else null

/** Appends the Play-build web hint to an existing message, or returns the message unchanged. */
@Composable
fun withPlayPlanWeb(text: String): String = playPlanWebText()?.let { "$text $it" } ?: text

/**
 * Play-build only: a single line naming the web as the place to manage a plan. Renders nothing
 * outside the Play edition.
 */
@Composable
fun PlayPlanWebLine(
    modifier: Modifier = Modifier,
    play: Boolean = LocalPlayEdition.current,
    size: Int = 12,
    color: Color = LocalNotesPalette.current.ter,
) {
    // Returning early emits no node, so outside Play the caller's modifier is never applied.
    val hint = playPlanWebText(play) ?: return
    NText(hint, size, color, modifier = modifier.testTag("play-plan-web"))
}
