/*
 * The app's own marks. BrandSymbol draws the brand symbol image tinted to one colour; Orb is the
 * round brand gradient (BrandInk.orb) that breathes while something is playing or pulses while
 * something waits, and holds still under reduced motion; FormatSymbol shows a file format, the
 * office "W" badge for Word files and the format's symbol otherwise.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

/** The brand symbol in a [size] dp square, tinted [color] (the primary colour by default). */
@Composable
fun BrandSymbol(size: Int = 24, color: Color = Color.Unspecified) = BrandSymbol(size.dp, color)

/** The brand symbol in a [size] square, tinted [color] (the primary colour by default). */
@Composable
fun BrandSymbol(size: Dp, color: Color = Color.Unspecified) {
    val ink = if (color == Color.Unspecified) LocalNotesPalette.current.primary else color
    Image(
        painterResource(R.drawable.brand_symbol),
        contentDescription = null,
        modifier = Modifier.size(size).clearAndSetSemantics { },
        colorFilter = ColorFilter.tint(ink),
    )
}

/**
 * The brand orb, [size] dp across. While [playing] it breathes gently; while [pulse] it pulses
 * more strongly. Under reduced motion it holds still.
 */
@Composable
fun Orb(size: Int = 20, pulse: Boolean = false, playing: Boolean = false) {
    val still = LocalReducedMotion.current || !(pulse || playing)
    val scale = if (still) 1f else {
        val low = if (pulse) 0.82f else 0.92f
        rememberInfiniteTransition(label = "orb").animateFloat(
            initialValue = low,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(Motion.PulseMillis, easing = Motion.EmphasizedDecelerate), RepeatMode.Reverse),
            label = "orb-scale",
        ).value
    }
    Box(
        Modifier
            .size(size.dp)
            .clearAndSetSemantics { }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(CircleShape)
            .background(Brush.radialGradient(BrandInk.orb)),
    )
}

/**
 * A file format's mark at [size] dp in [color]: the "W" badge when [word], the symbol [icon]
 * otherwise.
 */
@Composable
fun FormatSymbol(icon: String, word: Boolean, size: Int, color: Color) {
    if (!word) {
        Symbol(icon, size, color)
        return
    }
    Box(
        Modifier
            .size(size.dp)
            .clearAndSetSemantics { }
            .border(1.5.dp, color, RoundedCornerShape((size / 5).dp)),
        contentAlignment = Alignment.Center,
    ) {
        NText("W", (size * 0.55f).toInt().coerceAtLeast(8), color, FontWeight.Bold, maxLines = 1)
    }
}
