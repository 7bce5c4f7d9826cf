/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * Toggle is an on/off switch, a pill track with a round thumb that slides to the end when on.
 */
package zed.rainxch.rikkaui.components.ui.toggle

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.foundation.RikkaTheme

/** Track and thumb colours, on and off. */
@Immutable
data class ToggleColorValues(
    val checkedTrack: Color,
    val uncheckedTrack: Color,
    val checkedThumb: Color,
    val uncheckedThumb: Color,
)

/** The theme's switch colours. */
object ToggleDefaults {
    /** Primary track when on, muted track when off, thumbs in the colour drawn on each. */
    @Composable
    fun colors(): ToggleColorValues {
        val c = RikkaTheme.colors
        return ToggleColorValues(
            checkedTrack = c.primary,
            uncheckedTrack = c.border,
            checkedThumb = c.onPrimary,
            uncheckedThumb = c.background,
        )
    }
}

/** The switch's measures. */
private val metrics = ToggleSizeValues(trackWidth = 44.dp, trackHeight = 24.dp, thumbSize = 20.dp, thumbPadding = 2.dp)

/**
 * A switch showing [checked]; a tap reports the opposite through [onCheckedChange]. [label] is
 * read to screen readers when not empty.
 */
@Composable
fun Toggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String = "",
    colors: ToggleColorValues = ToggleDefaults.colors(),
) {
    val motion = RikkaTheme.motion
    val track by animateColorAsState(if (checked) colors.checkedTrack else colors.uncheckedTrack, motion.effectsDefault())
    val thumb by animateColorAsState(if (checked) colors.checkedThumb else colors.uncheckedThumb, motion.effectsDefault())
    val travel = metrics.trackWidth - metrics.thumbSize - metrics.thumbPadding * 2
    val offset by animateDpAsState(if (checked) travel else 0.dp, motion.spatialSnap())
    Box(
        modifier
            .then(if (label.isNotEmpty()) Modifier.semantics { contentDescription = label } else Modifier)
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .size(metrics.trackWidth, metrics.trackHeight)
            .background(track, RikkaTheme.shapes.full)
            .padding(metrics.thumbPadding)
            .then(if (enabled) Modifier else Modifier.alpha(0.5f)),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.offset(x = offset).size(metrics.thumbSize).background(thumb, RikkaTheme.shapes.full))
    }
}
