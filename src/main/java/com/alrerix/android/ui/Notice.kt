/*
 * Draws a rounded notice card with an optional icon, message, detail text, action buttons and a
 * close control, which can also time out or be swiped away. WaNotice does the layout, timing,
 * dragging and accessibility; UndoNotice and NoticeHost build its inputs and call it. The `key`
 * argument ties the timer, the drag offset and the gesture detector together, so a new key starts
 * all three fresh. noticeDuration supplies the shared default display time, and noticeRoute picks
 * where a notice goes from two visibility flags.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Auto-dismiss, swipe-to-dismiss and the close controls are active only when onDismiss is
 * non-null; with no dismiss callback the card stays until its caller removes it.
 */
@Composable
fun WaNotice(
    message: String,
    modifier: Modifier = Modifier,
    icon: String? = "info",
    detail: String? = null,
    actions: List<NoticeAction> = emptyList(),
    onDismiss: (() -> Unit)? = null,
    error: Boolean = false,
    durationMillis: Long = noticeDuration(actions.any { it.enabled }),
    key: Any? = message,
    stackActions: Boolean = false,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    // The timer and gesture lambdas read this state, so a new onDismiss reaches them without
    // restarting the timer or resetting the drag.
    val dismiss by rememberUpdatedState(onDismiss)
    val accessibility = LocalAccessibilityManager.current
    if (onDismiss != null) {
        // The effect restarts only when `key` changes, and `key` defaults to the message, so a
        // notice showing the same text again keeps its running timer.
        LaunchedEffect(key) {
            // The accessibility service may ask for a longer time for users who need it, but
            // coerceAtLeast keeps the result from ever being shorter than durationMillis; with no
            // manager, durationMillis is used as is.
            val timeout = accessibility?.calculateRecommendedTimeoutMillis(
                durationMillis,
                containsIcons = icon != null,
                containsText = true,
                containsControls = actions.isNotEmpty(),
            )?.coerceAtLeast(durationMillis) ?: durationMillis
            delay(timeout)
            dismiss?.invoke()
        }
    }
    // The horizontal offset in pixels is keyed like the timer, so a new notice starts centred
    // rather than inheriting a previous swipe.
    val drag = remember(key) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val reduced = LocalReducedMotion.current
    val density = LocalDensity.current
    // This is the swipe distance that dismisses; at density 2 it is 192 px.
    val threshold = with(density) { 96.dp.toPx() }
    val shape = RoundedCornerShape(12.dp)
    val closeLabel = t(L.Close)

    // Actions get their own right-aligned row when there are several or
    // `stackActions` is set; otherwise they sit on the message line.
    val inline = actions.size <= 1 && !stackActions
    Column(
        modifier
            .offset { IntOffset(drag.value.roundToInt(), 0) }
            .graphicsLayer { alpha = 1f - (abs(drag.value) / (threshold * 2.5f)).coerceIn(0f, 0.7f) }
            .then(
                if (onDismiss == null) {
                    Modifier
                } else {
                    Modifier.pointerInput(key) {
                        detectHorizontalDragGestures(
                            onHorizontalDrag = { change, amount ->
                                change.consume()
                                scope.launch { drag.snapTo(drag.value + amount) }
                            },
                            onDragCancel = { scope.launch { drag.snapTo(0f) } },
                            onDragEnd = {
                                scope.launch {
                                    val farEnough = abs(drag.value) > threshold
                                    // A positive offset past the threshold flies off to the right
                                    // by the card's own width; otherwise a far-enough drag flies
                                    // off to the left.
                                    val fully = drag.value > threshold

                                    if (farEnough) {
                                        // With reduced motion the card jumps to its end position
                                        // instead of the 160 ms slide.
                                        if (reduced) {
                                            drag.snapTo(if (fully) size.width.toFloat() else -size.width.toFloat())
                                        } else {
                                            drag.animateTo(
                                                if (fully) size.width.toFloat() else -size.width.toFloat(),
                                                tween(160),
                                            )
                                        }
                                        // The card leaves the screen before the dismissal is
                                        // reported.
                                        dismiss?.invoke()
                                    } else if (reduced) {
                                        drag.snapTo(0f)
                                    } else {
                                        drag.animateTo(0f, spring(dampingRatio = 0.78f, stiffness = Spring.StiffnessMedium))
                                    }
                                }
                            },
                        )
                    }
                },
            )
            .waElevation(WaTokens.Elevation.menu, shape, p.dark)
            .clip(shape)
            .background(p.raised)
            .border(1.dp, if (error) p.err.copy(alpha = 0.45f) else p.edge, shape)
            .semantics {
                // The polite live region lets accessibility services announce a new notice without
                // cutting off current speech.
                liveRegion = LiveRegionMode.Polite
                if (onDismiss != null) {
                    // Screen-reader users get a close action here because the swipe gesture is not
                    // available to them; returning true reports that it was handled.
                    customActions = listOf(
                        CustomAccessibilityAction(closeLabel) {
                            dismiss?.invoke()
                            true
                        },
                    )
                }
            }
            .testTag("wa-notice")
            .padding(
                start = if (icon == null) 16.dp else 12.dp,
                end = if (onDismiss == null) 8.dp else 2.dp,
            ),
    ) {
        Row(
            Modifier.heightIn(min = 52.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) Symbol(icon, 20, if (error) p.err else p.primary)
            Column(Modifier.weight(1f).padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                NText(message, 14, p.text, FontWeight.Medium, lines = 3, lineHeight = 18f)
                if (detail != null) NText(detail, 12, p.sec, lines = 2, lineHeight = 15f)
                // Extra caller content is placed in the text column under the detail.
                content?.invoke(this)
            }
            if (inline) {
                // Inline actions are all drawn with the main tint, since there is at most one.
                actions.forEach { NoticeButton(it, main = true) }
            }
            if (onDismiss != null) TouchIcon("close", closeLabel, color = p.ter, size = 18, touch = 44) { dismiss?.invoke() }
        }
        if (!inline) {
            Row(
                Modifier.fillMaxWidth().padding(end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            ) {
                // In the separate row only the last action gets the main tint, and stacked actions
                // may wrap to two lines.
                actions.forEachIndexed { index, action ->
                    NoticeButton(action, main = index == actions.lastIndex, lines = if (stackActions) 2 else 1)
                }
            }
        }
    }
}

@Composable
private fun NoticeButton(action: NoticeAction, main: Boolean, lines: Int = 1) {
    val p = LocalNotesPalette.current
    Row(
        Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = action.enabled, onClick = action.onClick)
            .semantics {
                role = Role.Button
                if (!action.enabled) disabled()
            }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A disabled action keeps the tertiary tint even when it is the main one, because that
        // branch is checked first.
        val tint = when {
            !action.enabled -> p.ter
            main -> p.primary
            else -> p.sec
        }
        action.icon?.let { Symbol(it, 18, tint) }
        NText(
            action.label,
            14,
            tint,
            FontWeight.SemiBold,
            lines = lines,
        )
    }
}

@Composable
fun UndoNotice(
    count: Int,
    undoReason: L?,
    onUndo: () -> Unit,
    onTrash: (() -> Unit)?,
    modifier: Modifier = Modifier,
    folder: Boolean = false,
    message: String? = null,
    undoLabel: String = t(L.Undo),
    onDismiss: (() -> Unit)? = null,
    icon: String? = if (message == null) "delete" else "info",
    error: Boolean = false,
    durationMillis: Long? = null,
    key: Any? = null,
) {
    // When no message is given, the text comes from one of two entries chosen by `folder`, with
    // `count` passed along.
    val legacyMessage = message ?: t(
        if (folder) L.FolderDeleted else L.Deleted,
        count,
    )
    val trash = onTrash?.let { NoticeAction(t(L.ViewTrash), onClick = it) }
    // An empty undoLabel leaves out the undo action. The undo icon appears for the default message
    // or the default label. Any non-null undoReason disables undo and is shown as the detail line.
    val undoAction = undoLabel.takeIf { it.isNotEmpty() }?.let { label ->
        NoticeAction(
            label = label,
            icon = if (message == null || label == t(L.Undo)) "undo" else null,
            enabled = undoReason == null,
            onClick = onUndo,
        )
    }
    // Trash comes first, so with both present there are two actions, they move to their own row,
    // and undo becomes the main one.
    val actions = listOfNotNull(trash, undoAction)
    WaNotice(
        message = legacyMessage,
        icon = icon,
        detail = undoReason?.let { t(it) },
        actions = actions,
        onDismiss = onDismiss,
        error = error,
        durationMillis = durationMillis ?: noticeDuration(actions.any { it.enabled }),
        key = key ?: (legacyMessage to count),
        modifier = modifier,
    )
}

/**
 * App visibility wins over bubble visibility, and System is used only when neither is shown.
 */
fun noticeRoute(appShown: Boolean, bubbleShown: Boolean): NoticeRoute = when {
    appShown -> NoticeRoute.App
    bubbleShown -> NoticeRoute.Bubble
    else -> NoticeRoute.System
}

@Composable
fun NoticeHost(state: SnackbarHostState, modifier: Modifier = Modifier) {
    // Every snackbar is drawn as a WaNotice; its optional action label becomes a single action
    // that performs the snackbar's action, and the snackbar data is the key so each new snackbar resets
    // the card.
    SnackbarHost(
        state,
        modifier.padding(horizontal = 12.dp),
    ) { data ->
        WaNotice(
            message = data.visuals.message,
            actions = listOfNotNull(data.visuals.actionLabel?.let { label -> NoticeAction(label) { data.performAction() } }),
            onDismiss = data::dismiss,
            durationMillis = noticeDuration(data.visuals.actionLabel != null),
            key = data,
        )
    }
}

/**
 * A notice with an action stays 6 seconds instead of 4, which gives time to reach the button.
 */
fun noticeDuration(hasAction: Boolean): Long = if (hasAction) 6_000L else 4_000L
