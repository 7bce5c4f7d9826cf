/*
 * Draws the on-screen guide's controls with Compose: two private helpers for a full-width main
 * button and a quieter text action, and GuideCoach, a bordered banner that shows a hint for the
 * current GuideScene with a back action. GuideCoach reads the palette from LocalNotesPalette,
 * picks a string resource by scene, and adds a GuidePhrase panel only for the Dictate scene.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

// Main action of the guide's bottom bar.
@Composable
private fun GuideBottomMain(
    label: String,
    symbol: String,
    tag: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The alpha is applied on the button's graphics layer, so it fades the whole drawn button,
    // while `enabled` is also passed on to PrimaryButton.
    PrimaryButton(
        text = label,
        symbol = symbol,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            // Dim the button while it is disabled.
            .graphicsLayer { alpha = if (enabled) 1.0f else 0.45f },
        height = 48,
        filled = true,
        enabled = enabled,
    )
}

// Secondary, text-only action of the guide's bottom bar.
@Composable
private fun GuideBottomQuiet(
    palette: NotesPalette,
    label: String,
    tag: String,
    onClick: () -> Unit,
) {
    // The 48dp minimum height keeps the tap area large even though the label is only 14sp.
    TextAction(
        onClick,
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag(tag),
    ) {
        NText(
            text = label,
            size = 14,
            color = palette.primary,
            weight = FontWeight.Medium,
        )
    }
}

@Composable
fun GuideCoach(
    scene: GuideScene,
    back: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colours come from the composition's palette, so the banner follows whichever NotesPalette
    // the caller provides.
    val palette = LocalNotesPalette.current
    // Modifier order matters: the status-bar inset and outer padding come before the clip, so the
    // rounded background and border sit inside that margin; clip precedes background so the fill
    // follows Radius.row.
    Column(
        modifier = modifier
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(Radius.row)
            .background(palette.raised)
            .border(1.dp, palette.primary, Radius.row)
            .testTag("guide-coach"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(start = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("school", 20, palette.primary)
            // Only Transcribe and Dictate have their own text; every other scene falls through to
            // the capture hint.
            val text = when (scene) {
                GuideScene.Transcribe -> R.string.guide_coach_transcribe
                GuideScene.Dictate -> R.string.guide_coach_dictate
                else -> R.string.guide_coach_capture
            }
            // The weight gives the hint all leftover row width, pushing the back action to the
            // end.
            NText(
                text = stringResource(text),
                size = 13,
                modifier = Modifier.weight(1.0f),
            )
            TextAction(
                back,
                Modifier
                    .heightIn(min = 48.dp)
                    .testTag("guide-coach-back"),
            ) {
                NText(
                    text = stringResource(R.string.guide_coach_back),
                    size = 13,
                    color = palette.primary,
                    weight = FontWeight.Medium,
                )
            }
        }
        // Only Dictate adds the phrase panel under the row, always with visible = true and 8dp
        // side and bottom insets.
        if (scene == GuideScene.Dictate) {
            GuidePhrase(
                modifier = Modifier.padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 8.dp),
                visible = true,
            )
        }
    }
}
