/*
 * Draws one module pill with a three-slot custom layout: the outlined icon, the filled icon and
 * the label. All three are measured once, and only their placement and alpha depend on the open
 * progress. Because open.value is read inside the placement block, animation frames re-place the
 * children without measuring them again. The intrinsic width lets the parent size a named pill
 * before layout.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import kotlin.math.roundToInt

// Pill for one module in the compact navigation bar: the outlined and filled
// icons cross-fade and slide with the open progress, and the label fades in
// after the icon when the pill is named.

@Composable
private fun ModulePill(
    icon: String,
    label: String,
    active: Boolean,
    open: Animatable<Float, AnimationVector1D>,
    fit: PillFit,
    onClick: () -> Unit,
) {
    val colors = LocalNotesPalette.current
    Layout(
        contents = listOf<@Composable () -> Unit>(
            { Symbol(icon, 22, colors.sec, fill = false) },
            { Symbol(icon, 21, colors.primary, fill = true) },
            { NText(label, 14, colors.primary, FontWeight.SemiBold, Modifier.clearAndSetSemantics { }, 1) },
        ),
        modifier = Modifier
            .clipToBounds()
            .clickable(onClick = onClick)
            .semantics {
                // The label's own text semantics are cleared, so screen readers announce the name
                // once from here, as a tab with its selected state.
                contentDescription = label
                selected = active
                role = Role.Tab
            },
        measurePolicy = object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>,
                constraints: Constraints,
            ): MeasureResult {
                // Children are measured with empty Constraints, so each keeps its natural size
                // whatever the pill's own bounds are.
                val collapsed = measurables[0].first().measure(Constraints())
                val icon = measurables[1].first().measure(Constraints())
                val text = measurables[2].first().measure(Constraints())
                // The pill always takes the full maximum size it is offered, so the caller has to
                // bound both dimensions.
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                return layout(width, height) {
                    val progress = open.value
                    val leadingX = ModuleBarSpec.pillStart.toPx()
                    // The closed position is the middle of the touch target. The open position is
                    // the icon's own half-width past the leading inset when named, or the middle
                    // of the fitted width otherwise. If touch is 48px and that target is 30px,
                    // progress .5 gives a center of 39px.
                    val deflatedCenter = if (fit.named) icon.width / 2f + leadingX else fit.width / 2f
                    val iconCenter = lerp(ModuleBarSpec.touch.toPx() / 2f, deflatedCenter, progress)
                    // The two icon alphas always add up to 1, which makes a plain cross-fade.
                    collapsed.placeWithLayer(
                        (iconCenter - collapsed.width / 2f).roundToInt(),
                        (height - collapsed.height) / 2,
                    ) { alpha = (1f - open.value).coerceIn(0f, 1f) }
                    icon.placeWithLayer(
                        (iconCenter - icon.width / 2f).roundToInt(),
                        (height - icon.height) / 2,
                    ) { alpha = open.value.coerceIn(0f, 1f) }
                    // The label's x comes from the fully open layout and never slides. Only its
                    // alpha changes.
                    val textStart = leadingX + icon.width + ModuleBarSpec.iconGap.toPx()
                    // Label alpha stays 0 until progress .30, then rises linearly to 1 at full
                    // open. For example, .65 gives .5.
                    text.placeWithLayer(
                        textStart.roundToInt(),
                        (height - text.height) / 2,
                    ) { alpha = if (fit.named) ((open.value - .30f) / .70f).coerceIn(0f, 1f) else 0f }
                }
            }

            override fun IntrinsicMeasureScope.maxIntrinsicWidth(
                measurables: List<List<IntrinsicMeasurable>>,
                height: Int,
            ): Int {
                val textWidth = measurables[2].first().maxIntrinsicWidth(height)
                // The 21.dp matches the size passed to the filled Symbol, so the two must change
                // together.
                return (ModuleBarSpec.pillStart + 21.dp + ModuleBarSpec.iconGap + ModuleBarSpec.pillEnd)
                    .roundToPx() + textWidth
            }
        },
    )
}
