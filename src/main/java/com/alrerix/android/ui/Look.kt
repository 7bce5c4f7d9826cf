/*
 * Maps each WaLook to its shapes, row padding, module measures and layout flags, and supplies the
 * current look through a static composition local. Only Paneles and Tonal can be switched to.
 * Clasica still gets shapes and a tag, and keeps the default padding. LookTile draws the round
 * leading tile that leadTiles asks for.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.alrerix.android.ui.WaTokens.Space

/** The looks the in-app switch can pick from. */
val SwitchableLooks = listOf(WaLook.Paneles, WaLook.Tonal)

/** Our pick. Every first run opens here. */
val RecommendedLook = WaLook.Paneles

/** The current look; defaults to [RecommendedLook]. */
val LocalWaLook = staticCompositionLocalOf { RecommendedLook }

/** [SwitchableLooks] and [LocalWaLook] under their lower-case names. */
@get:JvmName("switchableLooksAlias") val switchableLooks get() = SwitchableLooks
@get:JvmName("localWaLookAlias") val localWaLook get() = LocalWaLook

/**
 * Only Paneles gets its own shapes. Tonal and Clasica share waShapes, so a change there reaches
 * both.
 */
fun lookShapes(look: WaLook): Shapes = when (look) {
    WaLook.Paneles -> panelesShapes()
    WaLook.Tonal -> WaShapes
    WaLook.Clasica -> WaShapes
}

/**
 * The receiver is never read, so every look gets the same bar clearance (S40 + S16) and pill
 * height (S40).
 */
val WaLook.modules: LookModules
    get() = LookModules(bar = Space.S40 + Space.S16, pill = Space.S40)

/** Row padding per look; null keeps the default. */
val WaLook.rowPadding: PaddingValues?
    get() = when (this) {
        // The recommended, the exploration's d.
        WaLook.Paneles -> PaddingValues(start = Space.S12, top = Space.S6, end = Space.S12, bottom = Space.S6)
        else -> null
    }

/** Compact rows for the dense look. */
val WaLook.dense: Boolean
    get() = this == WaLook.Paneles

/** `c` leads every row with a tinted [LookTile]. */
val WaLook.leadTiles: Boolean
    get() = this == WaLook.Tonal

/** `c`'s own sheet search style. */
val WaLook.sheet: Boolean
    get() = this == WaLook.Tonal

/** `d` turns rows into cards. */
val WaLook.card: Boolean
    get() = this == WaLook.Paneles

/** Short tag for the look. */
val WaLook.letter: String
    get() = when (this) {
        WaLook.Tonal -> "c"
        // Clasica's tag is a whole word rather than one letter.
        WaLook.Clasica -> "antes"
        WaLook.Paneles -> "d"
    }

/**
 * Leading round tile: 40 dp circle filled with [fill], content centred;
 * [said] becomes its content description.
 */
@Composable
fun LookTile(fill: Color, said: String? = null, content: @Composable () -> Unit) {
    // Clipping before background paints the fill as a circle. Semantics are added only for a
    // non-null said, so null leaves no description.
    Box(
        modifier = Modifier
            .size(Space.S40)
            .clip(CircleShape)
            .background(fill)
            .then(if (said != null) Modifier.semantics { contentDescription = said } else Modifier),
        contentAlignment = Alignment.Center,
    ) { content() }
}
