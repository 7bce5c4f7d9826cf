/*
 * The app's one text primitive. NText sets a string in the active skin's sans family (or Geist
 * Mono), at a size in sp, in a palette colour, and turns the rest of its flags into a TextStyle:
 * a line height and tracking in sp, tabular figures, a balanced line break, a decoration. A line
 * limit of 0 means no limit. Callers written at different times name the same values differently
 * (fontSize, sizeSp, tint, lines, lh ...); those names are read as the main ones, and a named value
 * wins over the positional default. Also here: the small type names that sit beside it (NSans,
 * skinSans, geistMono, UiLabel).
 */
package com.alrerix.android.ui

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The UI sans family outside composition: Geist, the Original skin's family. */
val NSans: FontFamily get() = GeistSans

/** The active skin's UI family; the same as [SkinSans]. */
val skinSans: FontFamily
    @Composable get() = SkinSans

/** Geist Mono; the same as [GeistMono]. */
val geistMono: FontFamily get() = GeistMono

/** The palette local under its lower-case name; the same as [LocalNotesPalette]. */
val localNotesPalette get() = LocalNotesPalette

/** The reduced-motion local under its lower-case name; the same as [LocalReducedMotion]. */
val localReducedMotion get() = LocalReducedMotion

/** The capture screen's labels, named for the UI; the same enum as [C]. */
typealias UiLabel = C

/**
 * Text in the app's type. [size] is in sp; [color] defaults to the palette's text colour;
 * [maxLines] 0 means no limit; [lineHeight] and [letterSpacing] are in sp, 0 keeping the default.
 * [family] wins over [mono]; a null [text] shows nothing. [tabular] sets figures of equal width, [balance] balances the line
 * breaks, [heading] and [live] mark the text for screen readers, and [selectable] lets the text be
 * selected and copied.
 */
@Composable
fun NText(
    text: String? = "",
    size: Int = 14,
    color: Color = Color.Unspecified,
    weight: FontWeight? = null,
    modifier: Modifier? = Modifier,
    maxLines: Int = 0,
    lineHeight: Float = 0f,
    letterSpacing: Float = 0f,
    family: FontFamily? = null,
    align: TextAlign? = null,
    tabular: Boolean = false,
    mono: Boolean = false,
    selectable: Boolean = false,
    heading: Boolean = false,
    balance: Boolean = false,
    wrap: Boolean = true,
    live: Boolean = false,
    decoration: TextDecoration? = null,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    // The same values under the other names callers use.
    value: String? = null,
    fontSize: Int? = null,
    sizeSp: Int? = null,
    sp: Int? = null,
    style: Int? = null,
    token: Int? = null,
    tint: Color? = null,
    tone: Color? = null,
    colorHex: Color? = null,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lines: Int? = null,
    max: Int? = null,
    lineLimit: Int? = null,
    single: Boolean = false,
    singleLine: Boolean = false,
    lh: Float? = null,
    line: Float? = null,
    lineHeightSp: Float? = null,
    lineSpacingMult: Float? = null,
    mod: Modifier? = null,
    numbers: Boolean = false,
    monospace: Boolean = false,
) {
    val palette = LocalNotesPalette.current
    val shownSize = fontSize ?: sizeSp ?: sp ?: style ?: token ?: size
    val ink = (tint ?: tone ?: colorHex ?: color).let { if (it == Color.Unspecified) palette.text else it }
    // One line when any caller's one-line flag is set; otherwise the first limit given, 0 = none.
    val limit = when {
        single || singleLine -> 1
        else -> lines ?: max ?: lineLimit ?: maxLines
    }
    val height = lh ?: line ?: lineHeightSp ?: lineSpacingMult ?: lineHeight
    val fontFamily = family ?: if (mono || monospace) GeistMono else SkinSans
    val textStyle = TextStyle(
        fontFamily = fontFamily,
        fontSize = shownSize.sp,
        fontWeight = fontWeight ?: weight,
        lineHeight = if (height > 0f) height.sp else TextUnit.Unspecified,
        letterSpacing = if (letterSpacing != 0f) letterSpacing.sp else TextUnit.Unspecified,
        fontFeatureSettings = if (tabular || numbers) "tnum" else null,
        textAlign = textAlign ?: align ?: TextAlign.Unspecified,
        textDecoration = decoration,
        lineBreak = if (balance) LineBreak.Heading else LineBreak.Unspecified,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    // Heading and live-region marks go on the text's own node, after the caller's modifier.
    val marked = (mod ?: modifier ?: Modifier).then(
        if (heading || live) Modifier.semantics {
            if (heading) heading()
            if (live) liveRegion = LiveRegionMode.Polite
        } else Modifier,
    )
    NTextBody(value ?: text.orEmpty(), textStyle, ink, limit, overflow, wrap, marked, selectable)
}

/** NText for callers whose size is a fraction of an sp, such as 12.5; [mono] sets Geist Mono. */
@Composable
fun NText(
    text: String,
    size: Float,
    color: Color = Color.Unspecified,
    weight: FontWeight? = null,
    modifier: Modifier = Modifier,
    maxLines: Int = 0,
    mono: Boolean = false,
) {
    val ink = if (color == Color.Unspecified) LocalNotesPalette.current.text else color
    val style = TextStyle(
        fontFamily = if (mono) GeistMono else SkinSans,
        fontSize = size.sp,
        fontWeight = weight,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    NTextBody(text, style, ink, maxLines, TextOverflow.Ellipsis, true, modifier, false)
}

/** Sets the text once its style is resolved; a [limit] of 0 means no line limit. */
@Composable
private fun NTextBody(
    text: String,
    style: TextStyle,
    ink: Color,
    limit: Int,
    overflow: TextOverflow,
    wrap: Boolean,
    modifier: Modifier,
    selectable: Boolean,
) {
    val body = @Composable {
        Text(
            text = text,
            modifier = modifier,
            color = ink,
            maxLines = if (limit > 0) limit else Int.MAX_VALUE,
            overflow = overflow,
            softWrap = wrap,
            style = style,
        )
    }
    if (selectable) SelectionContainer { body() } else body()
}

/**
 * NText for callers that give the weight as a number (100–1000), as in `weight = 620`.
 */
@Composable
fun NText(
    text: String,
    size: Int = 14,
    color: Color = Color.Unspecified,
    weight: Int,
    modifier: Modifier = Modifier,
    maxLines: Int = 0,
    lineHeight: Float = 0f,
    letterSpacing: Float = 0f,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    tint: Color? = null,
) = NText(
    text = text,
    size = size,
    color = tint ?: color,
    weight = FontWeight(weight),
    modifier = modifier,
    maxLines = maxLines,
    lineHeight = lineHeight,
    letterSpacing = letterSpacing,
    overflow = overflow,
)
