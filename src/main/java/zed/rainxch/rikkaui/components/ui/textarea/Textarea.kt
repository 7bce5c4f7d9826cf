/*
 * Renders a multi-line text field whose border, focus glow and disabled tint are drawn by a custom
 * decoration box around Compose's BasicTextField. Focus state comes from an interaction source
 * shared with the field, and it drives both the border colour and the glow ring. Input is
 * optionally cut to a maximum length before it reaches the caller. A character counter can appear
 * below the field. Label, placeholder and error message feed accessibility semantics; the
 * placeholder is also drawn when the value is empty.
 */
package zed.rainxch.rikkaui.components.ui.textarea

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.foundation.RikkaTheme

@Composable
fun Textarea(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    enabled: Boolean = true,
    readOnly: Boolean = false,
    minLines: Int = 3,
    maxLines: Int = 5,
    label: String = "",
    isError: Boolean = false,
    errorMessage: String = "",
    style: TextStyle = TextStyle.Default,
    animation: TextareaAnimation = TextareaAnimation.Glow,
    maxLength: Int? = null,
    showCharCount: Boolean = false,
) {
    // The same source is handed to BasicTextField, so focus changes inside the field reach this
    // composable.
    val interaction = remember { MutableInteractionSource() }
    val isFocused by interaction.collectIsFocusedAsState()

    val colors = RikkaTheme.colors
    val motion = RikkaTheme.motion
    val shape = RikkaTheme.shapes.md
    val spacing = RikkaTheme.spacing
    val typography = RikkaTheme.typography

    // Earlier cases win: a disabled field that is also in error and focused shows the half-alpha
    // border, not the destructive or ring colour.
    var borderColor = when {
        !enabled -> colors.border.copy(alpha = 0.5f)
        isError -> colors.destructive
        isFocused -> colors.ring
        else -> colors.border
    }

    // Color and Glow animate the border the same way; Glow differs only by the ring drawn from
    // glowSize and glowAlpha below.
    borderColor = when (animation) {
        TextareaAnimation.None -> borderColor
        TextareaAnimation.Color -> animateColorAsState(
            targetValue = borderColor,
            animationSpec = tween(motion.durationDefault),
        ).value
        TextareaAnimation.Glow -> animateColorAsState(
            targetValue = borderColor,
            animationSpec = tween(motion.durationDefault),
        ).value
    }

    // Both glow values fall back to zero whenever the field is unfocused, disabled or not using
    // Glow, so the ring fades and shrinks together.
    val glowSize by animateDpAsState(
        targetValue = if (animation == TextareaAnimation.Glow && isFocused && enabled) 3.dp else 0.dp,
        animationSpec = spring(
            dampingRatio = motion.spatialDampingDefault,
            stiffness = motion.spatialStiffnessDefault,
        ),
    )
    val glowAlpha by animateFloatAsState(
        targetValue = if (animation == TextareaAnimation.Glow && isFocused && enabled) 0.35f else 0f,
        animationSpec = tween(motion.durationDefault),
    )

    // Keyed on both inputs so the wrapper is rebuilt only when the callback or limit changes. With
    // maxLength 10, pasting 15 characters reports only the first 10. A negative maxLength would
    // make take throw.
    val clampedOnValueChange: (String) -> Unit = remember(onValueChange, maxLength) {
        if (maxLength == null) onValueChange
        else { newValue -> onValueChange(newValue.take(maxLength)) }
    }

    // The caller's style is merged last, so its colour or size overrides the theme defaults.
    val inputTextStyle = typography.p.merge(TextStyle(color = colors.onBackground)).merge(style)
    val placeholderStyle = typography.p.merge(TextStyle(color = colors.onMuted))
    val helperStyle = typography.small.merge(TextStyle(color = colors.onMuted))

    // The label is preferred, then the placeholder. If both are empty the value is null and no
    // content description is set.
    val a11yDescription = label.ifEmpty { placeholder }.takeIf { it.isNotEmpty() }
    val semanticsModifier = Modifier.semantics(mergeDescendants = false) {
        a11yDescription?.let { contentDescription = it }
        if (!enabled) disabled()
        if (isError && errorMessage.isNotEmpty()) error(errorMessage)
    }

    val density = LocalDensity.current
    val decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
        // Focus glow ring drawn just outside the field bounds
        val pulseModifier = if (glowSize > 0.dp) {
            // Placed before clip in the chain so the ring, drawn outside the field bounds, is not
            // clipped away.
            Modifier.drawBehind {
                val sizePx = glowSize.toPx()
                // Only the top-left radius of the theme shape is read, so the ring assumes uniform
                // corners. Non-rounded outlines fall back to the glow width alone. For example, an
                // 8px corner and 3dp glow at density 2 give 8 + 6 = 14px.
                val cornerRadius = (shape.createOutline(size, LayoutDirection.Ltr, density) as? Outline.Rounded)
                    ?.roundRect?.topLeftCornerRadius?.x
                    ?.plus(sizePx)
                    ?: sizePx
                // The rect grows by sizePx on every side. Because a stroke is centred on its path,
                // the ring covers the band from 1.5 to 0.5 sizePx outside the field.
                drawRoundRect(
                    color = colors.ring.copy(alpha = glowAlpha),
                    topLeft = Offset(-sizePx, -sizePx),
                    size = Size(size.width + 2f * sizePx, size.height + 2f * sizePx),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                    style = Stroke(width = sizePx),
                )
            }
        } else Modifier

        Box(
            modifier = Modifier
                .then(pulseModifier)
                .border(width = 1.dp, color = borderColor, shape = shape)
                .background(color = colors.background, shape = shape)
                .clip(shape)
                .padding(horizontal = spacing.md, vertical = spacing.sm)
                .then(
                    if (!enabled) {
                        // Applied after padding, so this translucent layer covers only the inner
                        // content area.
                        Modifier.background(color = colors.muted.copy(alpha = 0.3f), shape = shape)
                    } else Modifier,
                ),
        ) {
            // The placeholder and the inner field share the Box's top-start corner, so the hint
            // sits where typed text will start.
            if (value.isEmpty() && placeholder.isNotEmpty()) {
                BasicText(text = placeholder, style = placeholderStyle)
            }
            innerTextField()
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 80dp minimum height applies alongside minLines; whichever is taller sets the empty
        // field's height.
        BasicTextField(
            value = value,
            onValueChange = clampedOnValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 80.dp)
                .then(semanticsModifier),
            enabled = enabled,
            readOnly = readOnly,
            textStyle = inputTextStyle,
            singleLine = false,
            maxLines = maxLines,
            minLines = minLines,
            interactionSource = interaction,
            cursorBrush = SolidColor(colors.onBackground),
            decorationBox = decorationBox,
        )

        // The counter appears only when a limit exists, since it is rendered as length/limit, for
        // example "12/200".
        if (showCharCount && maxLength != null) {
            Spacer(Modifier.height(spacing.xs))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted spacer takes all free width, pushing the count to the end edge.
                Spacer(Modifier.weight(1f))
                BasicText(text = "${value.length}/$maxLength", style = helperStyle)
            }
        }
    }
}
