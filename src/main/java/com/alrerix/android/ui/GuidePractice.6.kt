/*
 * Builds the guide's practice stage from the overlay's own pieces: a tappable bubble and the fan
 * menu above it. StageBubble reads the user's bubble variant from OverlayPrefs and hands taps and
 * long presses to the caller. StageMenu sizes BubbleFan from its box constraints and shares one
 * scroll state with it. Both take their motion setting from LocalReducedMotion and carry test
 * tags.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.BubbleFan
import com.alrerix.android.overlay.BubbleFigure
import com.alrerix.android.overlay.BubbleSide
import com.alrerix.android.overlay.FanModel
import com.alrerix.android.overlay.FigureState
import com.alrerix.android.overlay.OverlayPrefs

/**
 * Draws a 56 dp bubble whose cue modifier and click area both follow the circle shape, so presses
 * outside the circle are not taken.
 */
@Composable
fun StageBubble(
    state: FigureState,
    cue: Boolean,
    onTap: () -> Unit,
    onHold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The prefs flow is remembered so it is fetched once rather than on every recomposition, and
    // collectAsState redraws the figure when the variant changes.
    val prefs by remember { OverlayPrefs.bubble(context) }.collectAsState()
    Box(
        modifier = modifier
            .size(56.dp)
            .cue(cue, CircleShape)
            .clip(CircleShape)
            .combinedClickable(
                onClickLabel = stringResource(R.string.guide_tap_bubble),
                onClick = onTap,
                onLongClickLabel = stringResource(R.string.guide_hold_bubble),
                onLongClick = onHold,
            )
            .testTag("guide-bubble"),
        contentAlignment = Alignment.Center,
    ) {
        // The last argument is the negation of LocalReducedMotion, so the figure is drawn facing
        // right at scale 1.
        BubbleFigure(prefs.variant, state, 1f, BubbleSide.RIGHT, !LocalReducedMotion.current)
    }
}

/** The guide's menu: the overlay's [BubbleFan] placed above the bubble position.
 *  When [actions] is set, the fan keeps scrolled to its end as its content grows. */
@Composable
fun BoxWithConstraintsScope.StageMenu(
    model: FanModel,
    onAction: (String) -> Unit,
    onPrompt: (String) -> Unit = {},
    onOutput: (String) -> Unit = {},
    actions: Boolean = false,
) {
    // Subtracts 84 dp and floors the result at 160, so a 600 dp box gives 516 and a 200 dp box
    // gives 160 instead of 116.
    val availableHeight = (maxHeight - 84.dp).value.toInt().coerceAtLeast(160)
    // Width is truncated to whole dp less 4, so a 360 dp box gives 356.
    val availableWidth = maxWidth.value.toInt() - 4
    val scroll = rememberScrollState()
    if (actions) {
        // The effect is keyed on maxValue, so whenever the content grows it restarts and jumps to
        // the new end.
        LaunchedEffect(scroll.maxValue) {
            scroll.scrollTo(scroll.maxValue)
        }
    }
    // The box is anchored at the bottom end and lifted 60 dp, which places the fan above the
    // bubble's position.
    Box(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(bottom = 60.dp)
            .testTag("guide-menu"),
        contentAlignment = Alignment.TopStart,
    ) {
        BubbleFan(
            model = model,
            side = BubbleSide.RIGHT,
            reducedMotion = LocalReducedMotion.current,
            availableHeightDp = availableHeight,
            onAction = onAction,
            onPrompt = onPrompt,
            onOutput = onOutput,
            availableWidthDp = availableWidth,
            scrollState = scroll,
        )
    }
}
