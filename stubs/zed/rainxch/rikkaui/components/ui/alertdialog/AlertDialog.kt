/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * AlertDialog shows its content on a surface panel in a dialog window while open, fading and
 * scaling in unless its animation is None. AlertDialogHeader is the title and message block.
 */
package zed.rainxch.rikkaui.components.ui.alertdialog

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zed.rainxch.rikkaui.components.ui.text.Text
import zed.rainxch.rikkaui.components.ui.text.TextVariant
import zed.rainxch.rikkaui.foundation.RikkaTheme

/**
 * While [open], a dialog showing [content]; a tap outside or Back calls [onDismiss]. [label] is
 * the pane title screen readers announce. The content draws its own answers, so [onConfirm] is
 * the caller's confirm action for them to call.
 */
@Composable
fun AlertDialog(
    open: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    animation: AlertDialogAnimation = AlertDialogAnimation.FadeScale,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!open) return
    val colors = RikkaTheme.colors
    val shape = RikkaTheme.shapes.lg
    val motion = RikkaTheme.motion
    val shown = remember { Animatable(if (animation == AlertDialogAnimation.None) 1f else 0f) }
    LaunchedEffect(animation) { shown.animateTo(1f, motion.tweenDefault) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier
                .graphicsLayer {
                    alpha = shown.value
                    val scale = if (animation == AlertDialogAnimation.FadeScale) 0.95f + 0.05f * shown.value else 1f
                    scaleX = scale
                    scaleY = scale
                }
                .semantics { if (label.isNotEmpty()) paneTitle = label }
                .shadow(RikkaTheme.elevation.high, shape)
                .border(1.dp, colors.border, shape)
                .background(colors.surface, shape)
                .clip(shape)
                .padding(RikkaTheme.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(RikkaTheme.spacing.md),
            content = content,
        )
    }
}

/** The dialog's [title] above its [description]. */
@Composable
fun AlertDialogHeader(
    title: String,
    description: String = "",
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(RikkaTheme.spacing.sm)) {
        Text(title, variant = TextVariant.Large, color = RikkaTheme.colors.onSurface)
        if (description.isNotEmpty()) Text(description, variant = TextVariant.P, color = RikkaTheme.colors.onMuted)
    }
}
