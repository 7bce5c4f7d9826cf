/*
 * Shared Compose building blocks for screens: headings, cards, a search field, filter chips, note
 * badges, shimmering loading placeholders, an empty state, a sign-in prompt and two button styles,
 * each also in the labelled form with an icon, a height and a tone that most screens call.
 * Every component is stateless: text and click state stay with the caller through parameters such
 * as value, onValueChange and onClick. Colors come from Nexus, except NexusCard, EmptyState and
 * the labelled button forms, which read localNotesPalette.current and so follow the palette
 * provided above them.
 * SkeletonNoteCard builds on NexusCard and ShimmerBox, and SignInPrompt builds on PrimaryButton.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alrerix.android.flows.tr

/**
 * Large screen heading. The caller's modifier is applied before the padding, so anything the
 * caller adds, such as a background, covers the padded area. The negative letter spacing tightens
 * the 30sp text.
 */
@Composable
fun ScreenTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier = modifier.padding(horizontal = Space.lg, vertical = Space.md),
        color = Nexus.text, fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.8).sp, lineHeight = 38.sp,
    )
}

/** Small uppercase group heading. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(), modifier = modifier.padding(start = Space.xs, top = Space.md, bottom = Space.sm),
        color = Nexus.textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp,
    )
}

/** Raised surface card with hairline border; optional dashed variant. */
@Composable
fun NexusCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(Space.md),
    shape: Shape = Radius.card,
    dashed: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The palette is read from the composition here, so the card's fill and border colors change
    // with whichever palette is provided above it.
    val palette = localNotesPalette.current
    val base = modifier
        .fillMaxWidth()
        .background(palette.raised, shape)
    // The dashed variant draws its own rounded rectangle with the Corner.card radius and does not
    // use the shape parameter; the solid variant follows shape.
    val border = if (dashed) {
        Modifier.drawDashedCardBorder(palette.edge2)
    } else {
        Modifier.border(1.dp, palette.edge, shape)
    }
    // Padding comes last so the background and border cover the full box while only the content is
    // inset.
    Box(modifier = base.then(border).padding(padding)) { content() }
}

/**
 * The rectangle is drawn behind the content and fills the whole layout size. Dash lengths are
 * converted with the current density: 4dp drawn, then a 3dp gap, repeating.
 */
private fun Modifier.drawDashedCardBorder(color: Color): Modifier = drawBehind {
    val r = Corner.card.toPx()
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(r),
        style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
        ),
    )
}

/** Search box in a recessed pill with a trailing clear affordance when non-empty. */
@Composable
fun NexusSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // Background and border share Radius.pill so the outline matches the fill. The padding comes
    // after both so that only the icons and the field are inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Nexus.surfaceSunken, Radius.pill)
            .border(1.dp, Nexus.border, Radius.pill)
            .padding(horizontal = Space.md, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Search, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = Nexus.textTertiary,
        )
        Spacer(Modifier.width(Space.sm))
        // weight(1f) gives the field all width left between the search icon and the optional clear
        // icon. The Box stacks the placeholder under the field.
        Box(Modifier.weight(1f)) {
            // The placeholder is drawn only while value is empty, so it disappears as soon as the
            // caller passes back the first character.
            if (value.isEmpty()) {
                Text(placeholder, color = Nexus.textTertiary, fontSize = 14.sp)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Nexus.text, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true,
                cursorBrush = SolidColor(Nexus.primary),
            )
        }
        // The clear icon exists only for non-empty text. Once the caller stores the "" sent by
        // onClear, the icon leaves the composition.
        if (value.isNotEmpty()) {
            // Keyed on onValueChange, the clear lambda is rebuilt only when the callback instance
            // changes, not on every keystroke.
            val onClear = remember(onValueChange) { { onValueChange("") } }
            Icon(
                Icons.Outlined.Close, contentDescription = "Limpiar",
                modifier = Modifier.size(18.dp).clickable(onClick = onClear),
                tint = Nexus.textTertiary,
            )
        }
    }
}

/** Filter chip: tonal fill and accent text when active, outlined neutral otherwise. */
@Composable
fun NexusFilterChip(
    label: String,
    active: Boolean,
    leadingEmoji: String? = null,
    onClick: () -> Unit,
) {
    // clickable sits before padding, so the whole padded pill responds to taps, not just the
    // label. The active flag switches the fill, the border and the label color together.
    Row(
        modifier = Modifier
            .background(if (active) Nexus.primarySoft else Nexus.surfaceRaised, Radius.pill)
            .border(1.dp, if (active) Nexus.primary else Nexus.border, Radius.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an emoji the chip shows only the label, with no leading gap.
        if (leadingEmoji != null) {
            Text(leadingEmoji, modifier = Modifier.padding(end = 6.dp), fontSize = 13.sp)
        }
        Text(
            label, color = if (active) Nexus.accentAi else Nexus.textSecondary,
            fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1,
        )
    }
}

/** Tonal icon badge for a note (emoji if set, else source glyph). */
@Composable
fun NoteIconBadge(icon: String?, source: String?, size: Dp = 36.dp) {
    // When emojiIcon returns null for this icon, the badge falls back to the vector glyph from
    // sourceIcon(source).
    val emoji = emojiIcon(icon)
    Box(
        modifier = Modifier.size(size).background(Nexus.primaryFaint, Radius.control),
        contentAlignment = Alignment.Center,
    ) {
        if (emoji != null) {
            // The emoji's font size is half the badge's dp value used as sp; for the default 36.dp
            // this gives 18.sp. The fallback icon uses the same 0.5 ratio in dp.
            Text(emoji, fontSize = (size.value * 0.5f).sp)
        } else {
            Icon(
                sourceIcon(source), contentDescription = null,
                modifier = Modifier.size(size * 0.5f), tint = Nexus.accentAi,
            )
        }
    }
}

/** Subtle shimmering placeholder block for loading rows (low-alpha pulse). */
@Composable
fun ShimmerBox(modifier: Modifier, shape: RoundedCornerShape = RoundedCornerShape(6.dp)) {
    // The transition runs for as long as this box is in the composition; there is no stop
    // condition.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Alpha climbs from 0.35 to 0.8 in 900 ms, then reverses, so one full pulse takes 1800 ms.
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "shimmerAlpha",
    )
    // Size comes only from the caller's modifier, which is why it has no default. The background
    // is applied after it, so the animated fill covers only the area left after any padding in
    // that modifier.
    Box(modifier.background(Nexus.surfaceSunken.copy(alpha = alpha), shape))
}

/** Loading placeholder row shaped like a note card (icon badge + title + preview). */
@Composable
fun SkeletonNoteCard() {
    // The layout mirrors a note row: a 36dp block, the same size as NoteIconBadge's default, then
    // two text-like bars.
    NexusCard(modifier = Modifier.padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShimmerBox(Modifier.size(36.dp))
            Spacer(Modifier.width(Space.md))
            Column(Modifier.weight(1f)) {
                ShimmerBox(Modifier.fillMaxWidth(0.7f).height(14.dp))
                // Because padding(top = 8.dp) comes before height(12.dp) and ShimmerBox paints
                // after the modifier, the visible bar is 12dp tall with an 8dp clear gap above it,
                // 20dp in total. Its 0.4 width, against 0.7 for the title bar, reads as a shorter
                // preview line.
                ShimmerBox(Modifier.fillMaxWidth(0.4f).padding(top = 8.dp).height(12.dp))
            }
        }
    }
}

/** Empty state with optional symbol, message, hint and action slot. */
@Composable
fun EmptyState(
    message: String,
    hint: String? = null,
    symbol: String? = null,
    action: @Composable (() -> Unit)? = null,
) {
    // Like NexusCard, the empty state takes its colors from the provided palette rather than from
    // Nexus.
    val p = localNotesPalette.current
    Column(
        modifier = Modifier.fillMaxSize().padding(Space.lg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 64dp framed tile and the spacer after it appear only when a symbol is given;
        // otherwise the message is the top item of the centered column.
        if (symbol != null) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(p.raised, Radius.card)
                    .border(1.dp, p.edge, Radius.card),
                contentAlignment = Alignment.Center,
            ) { Symbol(symbol, size = 30, color = p.ter) }
            Spacer(Modifier.height(Space.md))
        }
        NText(message, size = 16, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        if (hint != null) {
            NText(hint, size = 13, color = p.ter, modifier = Modifier.padding(top = 4.dp), textAlign = TextAlign.Center)
        }
        // The spacer is added only together with an action, so a message with no action has no
        // trailing gap.
        if (action != null) {
            Spacer(Modifier.height(Space.md))
            action()
        }
    }
}

/** "Sign in required" placeholder with a sign-in button. */
@Composable
fun SignInPrompt(onSignIn: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(Space.lg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Alrerix", color = Nexus.text, fontSize = 30.sp, fontWeight = FontWeight.Bold,
        )
        // Both the Spanish and the English text are passed to tr, which decides what is shown; the
        // title above is a fixed string.
        Text(
            tr(
                "Inicia sesión para ver tus notas, transcribir y dictar.",
                "Sign in to see your notes, transcribe and dictate.",
            ),
            modifier = Modifier.padding(vertical = Space.md),
            color = Nexus.textSecondary,
            fontSize = 15.sp,
        )
        PrimaryButton(tr("Iniciar sesión", "Sign in"), onClick = onSignIn)
    }
}

/** Filled accent button (the primary CTA). Press feedback = subtle scale. */
@Composable
fun PrimaryButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // pressScale is the first modifier, so the scale wraps the fill, the click area and the
    // padding together.
    Box(
        modifier = modifier
            .pressScale(Motion.PressButton)
            .fillMaxWidth()
            .background(if (enabled) Nexus.primary else Nexus.surfaceSunken, Radius.lg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = Space.lg, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label, color = if (enabled) Nexus.onPrimary else Nexus.textTertiary,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The app's labelled action button: an optional [icon] before the [label], [height] dp tall, in a
 * pill. [prominent] fills it with the accent; otherwise it is tinted, and [secondary] draws it
 * outlined on the surface instead. It takes the width of its row when [fullWidth], else its
 * content's. [compact] tightens the padding and the type; [lineBreak] lets a long label wrap
 * instead of being cut. Callers name some values differently (text, iconToken, primary, filled,
 * outlined, minHeight, expand); those names are read as the main ones.
 */
@Composable
fun PrimaryButton(
    label: String = "",
    icon: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Int = 48,
    prominent: Boolean = false,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    secondary: Boolean = false,
    compact: Boolean = false,
    lineBreak: Boolean = false,
    // The same values under the other names callers use.
    text: String = label,
    iconToken: String? = icon,
    primary: Boolean = prominent,
    filled: Boolean = primary,
    outlined: Boolean = secondary,
    minHeight: Int = height,
    expand: Boolean = fullWidth,
) {
    val p = LocalNotesPalette.current
    val fill = when {
        !enabled -> p.sunken
        filled -> p.primary
        outlined -> Color.Transparent
        else -> p.selection
    }
    val ink = when {
        !enabled -> p.ter
        filled -> p.onPrimary
        outlined -> p.text
        else -> p.primary
    }
    Row(
        modifier = modifier
            .pressScale(Motion.PressButton)
            .then(if (expand) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = minHeight.dp)
            .clip(Radius.pill)
            .background(fill, Radius.pill)
            .then(if (outlined) Modifier.border(1.dp, if (enabled) p.edge else p.edge2, Radius.pill) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else Space.lg, vertical = if (compact) 4.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconToken != null) Symbol(iconToken, size = if (compact) 16 else 18, color = ink)
        NText(
            text,
            size = if (compact) 13 else 15,
            color = ink,
            weight = FontWeight.SemiBold,
            maxLines = if (lineBreak) 0 else 1,
            align = TextAlign.Center,
        )
    }
}

/** [PrimaryButton] drawn outlined, for the quieter choice beside a main action. */
@Composable
fun SecondaryButton(
    label: String,
    icon: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Int = 48,
    enabled: Boolean = true,
    expand: Boolean = false,
) = PrimaryButton(label, icon, onClick, modifier, height, enabled = enabled, secondary = true, expand = expand)

/** Neutral outlined button (secondary actions). */
@Composable
fun SecondaryButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Unlike PrimaryButton, there is no press scale here, and disabling keeps the same fill and
    // border, dimming only the label.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Nexus.surfaceRaised, Radius.lg)
            .border(1.dp, Nexus.borderStrong, Radius.lg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = Space.lg, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label, color = if (enabled) Nexus.text else Nexus.textTertiary,
            fontSize = 15.sp, fontWeight = FontWeight.Medium,
        )
    }
}
