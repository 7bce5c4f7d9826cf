/*
 * Wraps caller content in a fading, fixed-height panel, passing the reduced flag to motionSpec for
 * both the enter and exit fades.
 */
package com.alrerix.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

// Fades the keyboard panel in and out and lays its content out in a fixed-height column.
@Composable
private fun PanelSlot(
    visible: Boolean,
    reduced: Boolean,
    height: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When visible turns false, the column stays composed until the fade-out finishes and then
    // leaves composition; the enter fade is built from Motion.arrive(200) and the exit from
    // Motion.leave(150).
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(motionSpec(reduced, Motion.arrive(200))),
        exit = fadeOut(motionSpec(reduced, Motion.leave(150))),
    ) {
        // The height comes from the caller, so the column does not grow to fit its content; the
        // test tag lets UI tests find the slot.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .testTag("keyboard-panel-slot"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
