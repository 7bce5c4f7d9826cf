/*
 * Draws Material Symbols icons by name. Symbol sets the glyph that symbolGlyph finds for the name
 * in the icon font (the filled font when asked), or the name itself for the font's ligature when
 * the table lacks it, in a square of the given size in dp, hidden from screen readers. TouchIcon puts a Symbol in the middle of a round tap target that carries the
 * description, the button role and the click. touchArea and touchHeight give small controls the
 * touch height of WaTokens.Height.touchTarget. Callers name some values differently (tint, icon,
 * fill, target, onTap ...); those names are read as the main ones.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The outlined icon font; the same as [MaterialSymbols]. */
val materialSymbols get() = MaterialSymbols

/**
 * The icon [name] in a [size] dp square, in [color] (the palette's secondary text colour by
 * default), from the filled font when [filled]. The glyph is decorative: screen readers skip it.
 */
@Composable
fun Symbol(
    name: String = "",
    size: Int = 20,
    color: Color = Color.Unspecified,
    filled: Boolean = false,
    // The same values under the other names callers use.
    tint: Color? = null,
    fill: Boolean? = null,
    icon: String? = null,
    sizeDp: Int? = null,
    dp: Int? = null,
    sizeSp: Int? = null,
    bold: Boolean = false,
) {
    val palette = LocalNotesPalette.current
    val box = sizeDp ?: dp ?: sizeSp ?: size
    val ink = (tint ?: color).let { if (it == Color.Unspecified) palette.sec else it }
    // The size is converted from dp to sp through the current density, so the glyph fills its box.
    val glyphSize = with(LocalDensity.current) { box.dp.toSp() }
    // A name in the glyph table draws its codepoint; any other name is set as is, and the icon
    // font's ligature turns the word into its icon.
    val shown = icon ?: name
    Text(
        if (shown in materialSymbolNames) symbolGlyph(shown) else shown,
        Modifier.size(box.dp)
            .wrapContentSize(Alignment.Center, unbounded = true)
            .clearAndSetSemantics {},
        ink,
        fontSize = glyphSize,
        fontWeight = if (bold) FontWeight.Bold else null,
        fontFamily = if (fill ?: filled) MaterialSymbolsFill else MaterialSymbols,
        lineHeight = glyphSize,
        maxLines = 1,
        softWrap = false,
        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
    )
}

/**
 * A tappable icon: the icon [name] at [size] dp centred in a round [touch] dp target that reads
 * [description] to screen readers as a button. When not [enabled] it is dimmed and ignores taps;
 * when [active] the icon takes the primary colour.
 */
@Composable
fun TouchIcon(
    name: String = "",
    description: String? = null,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: Int = 20,
    touch: Int = WaTokens.Height.touchTarget.value.toInt(),
    enabled: Boolean = true,
    active: Boolean = false,
    // The same values under the other names callers use.
    icon: String? = null,
    contentDescription: String? = null,
    desc: String? = null,
    label: String? = null,
    tint: Color? = null,
    target: Int? = null,
    touchSize: Int? = null,
    hitSize: Int? = null,
    box: Int? = null,
    boxSize: Int? = null,
    padding: Int? = null,
    action: (() -> Unit)? = null,
    onTap: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val palette = LocalNotesPalette.current
    val said = description ?: contentDescription ?: desc ?: label
    val click = onClick ?: onTap ?: action ?: {}
    // A padding around the icon gives the target as icon plus padding on both sides.
    val side = target ?: touchSize ?: hitSize ?: box ?: boxSize ?: padding?.let { size + it * 2 } ?: touch
    val ink = when {
        active -> palette.primary
        else -> (tint ?: color).let { if (it == Color.Unspecified) palette.text else it }
    }
    Box(
        modifier
            .size(side.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = said, onClick = click)
            .then(if (said != null) Modifier.semantics { this.contentDescription = said } else Modifier)
            .then(if (enabled) Modifier else Modifier.alpha(0.38f)),
        contentAlignment = Alignment.Center,
    ) {
        Symbol(icon ?: name, size, ink)
    }
}

/**
 * Gives a control whose content is [visible] tall a tap area at least [touch] tall, the content
 * centred in it.
 */
fun Modifier.touchArea(visible: Dp, touch: Dp = WaTokens.Height.touchTarget): Modifier =
    this.heightIn(min = maxOf(visible, touch))

/** Gives a control at least the touch-target height, [WaTokens.Height.touchTarget]. */
fun Modifier.touchHeight(): Modifier = this.heightIn(min = WaTokens.Height.touchTarget)
