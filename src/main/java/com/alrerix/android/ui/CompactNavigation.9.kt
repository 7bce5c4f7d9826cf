/*
 * Draws the brand floating action button: a gradient-filled button with the brand symbol, an
 * optional pulse ring in the palette's primary colour and the label exposed as its content
 * description. A tap stops the shared CapturePulse before calling the caller's open action.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The size threshold is the s40 and s16 spacing tokens added together; a button at or above it
 * gets the 26 symbol.
 */
private val FloatingFab = WaTokens.Space.s40 + WaTokens.Space.s16

/**
 * The default modifier carries the test tag, so a caller that passes its own modifier drops that
 * tag unless it adds it.
 */
@Composable
fun AlrerixFab(
    onOpen: () -> Unit,
    label: String,
    pulse: Boolean,
    shape: Shape,
    size: Dp,
    modifier: Modifier = Modifier.testTag("alrerix-button"),
) {
    val palette = LocalNotesPalette.current
    // CapturePulse.stop() runs before onOpen(), so the pulse is already stopped when the caller's
    // action starts. In dark palettes the resting elevation is zero, and every other elevation
    // state is always zero.
    FloatingActionButton(
        onClick = {
            CapturePulse.stop()
            onOpen()
        },
        modifier = modifier
            .size(size)
            .pulseRing(pulse, palette.primary, shape)
            .semantics { contentDescription = label },
        shape = shape,
        containerColor = Color.Transparent,
        contentColor = BrandInk.White,
        elevation = FloatingActionButtonDefaults.elevation(
            defaultElevation = if (palette.dark) 0.dp else WaTokens.Space.s4,
            pressedElevation = 0.dp,
            focusedElevation = 0.dp,
            hoveredElevation = 0.dp,
        ),
    ) {
        // The container colour is transparent, so this Box's gradient fills the whole visible
        // button inside its shape.
        Box(
            modifier = Modifier.fillMaxSize().background(Brush.linearGradient(BrandInk.Gradient)),
            contentAlignment = Alignment.Center,
        ) {
            // Buttons smaller than the floating size get the smaller symbol.
            BrandSymbol(size = if (size < FloatingFab) 22 else 26, color = BrandInk.White)
        }
    }
}
