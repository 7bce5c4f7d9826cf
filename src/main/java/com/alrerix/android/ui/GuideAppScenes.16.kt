/*
 * Runs the graph practice scene of the guide, where a flow card moves into a graph view in one of
 * three ways: a long-press drag to the right past one lane's width, the card's accessibility
 * action, or a demo button. DraggedCard keeps its own drag offset and reports a successful drop
 * through a callback. GraphPractice owns the dropped and action flags, which decide the card
 * version and the status text. The drag threshold is the lane width, derived from the canvas
 * constraints.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setCustomActions
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.alrerix.android.R
import kotlin.math.roundToInt

/**
 * Test tag for the movable card; after a drop or any target action that card is no longer
 * composed.
 */
private const val FlowCardDrag = "guide-flow-drag"

// A flow card that can be long-pressed and dragged; dropping it past the threshold calls moved.
@Composable
private fun DraggedCard(
    title: String,
    meta: String,
    threshold: Dp,
    stage: String,
    moved: () -> Unit,
) {
    // Pixel offset from the card's resting place; it returns to zero whenever a drag ends or is
    // cancelled, so the offset and scale-up last only while the finger is down.
    var drag by remember { mutableStateOf(Offset.Zero) }
    // Drag amounts arrive in pixels, so the Dp threshold is converted; a 120.dp threshold at
    // density 2.0 becomes 240f.
    val limit = with(LocalDensity.current) { threshold.toPx() }
    // The pointerInput block is keyed on Unit and never restarts, so it calls the callback through
    // this updated state to reach the latest moved lambda, not the one from the first composition.
    val currentMoved by androidx.compose.runtime.rememberUpdatedState(moved)
    Box(
        Modifier
            .zIndex(2f)
            .offset { IntOffset(drag.x.roundToInt(), drag.y.roundToInt()) }
            .cue(true, Radius.control)
            .graphicsLayer {
                // Scaling applies only while displaced; an offset of exactly zero counts as not
                // dragging.
                if (drag != Offset.Zero) {
                    scaleX = 1.04f
                    scaleY = 1.04f
                }
            }
            .pointerInput(Unit) {
                // Only horizontal distance decides the drop. With limit 240f, ending at x = 300f
                // calls moved, while x = 200f or a leftward or purely vertical drag just snaps
                // back.
                detectDragGesturesAfterLongPress(
                    onDragEnd = {
                        if (drag.x > limit) currentMoved()
                        drag = Offset.Zero
                    },
                    onDragCancel = { drag = Offset.Zero },
                ) { change, amount ->
                    change.consume()
                    // Deltas accumulate across events, and consuming each change marks it as
                    // handled for other pointer handlers.
                    drag += amount
                }
            }
            .semantics {
                // Screen-reader users get the same outcome as a successful drag without a long
                // press, labelled with the stage text.
                setCustomActions(
                    listOf(
                        CustomAccessibilityAction(stage) {
                            // Returning true reports the action as handled.
                            moved()
                            true
                        },
                    ),
                )
            }
            .testTag(FlowCardDrag),
    ) { FlowCardView(title, meta) }
}

/**
 * Builds the three practice steps, passes them with done and practiced to rememberPractice, and
 * renders the canvas inside PracticeLayout.
 */
@Composable
fun GraphPractice(
    done: Boolean,
    practiced: (GuideScene) -> Unit,
) {
    val palette = LocalNotesPalette.current
    val storyPlan = stringResource(R.string.guide_story_plan)
    val graphView = stringResource(R.string.guide_graph_view)
    val steps =
        listOf(
            stringResource(R.string.guide_graph_step_drag, storyPlan),
            stringResource(R.string.guide_graph_step_pin),
            stringResource(R.string.guide_graph_step_save, graphView),
        )
    val practice = rememberPractice(GuideScene.Graph, steps.size, done, practiced)
    // dropped turns true only when the card reaches the graph, while action turns true on any
    // interaction, including the side targets. Neither flag is reset here, so once set it stays
    // set while this composable remains composed.
    var dropped by remember { mutableStateOf(false) }
    var action by remember { mutableStateOf(false) }
    val drafts =
        listOf(
            R.string.guide_story_budget,
            R.string.guide_story_interview,
            R.string.guide_story_call,
            R.string.guide_task_one,
            R.string.guide_flow_card1,
        ).map { stringResource(it) }

    PracticeLayout(
        title = stringResource(R.string.guide_graph_title),
        body = stringResource(R.string.guide_graph_body),
        steps = steps,
        practice = practice,
        doneBody = stringResource(R.string.guide_graph_done),
        placeLabel = stringResource(R.string.guide_graph_where),
    ) {
        BoxWithConstraints(
            modifier =
            Modifier
                .fillMaxWidth()
                .height(Space * 30)
                .clip(Radius.control)
                .background(palette.Surface.color)
                .border(Stroke, palette.Accent.color.copy(alpha = 0.35f), Radius.control)
                .testTag(IsolatedCanvas),
        ) {
            // Below 680.dp the side panels stretch to the full graph width instead of one lane.
            val compact = maxWidth < 680.dp
            val graphWidth = if (compact) maxWidth - Space * 4 else maxWidth - Space * 8
            val gap = Space * 2
            // The graph splits into three equal lanes with two gaps between them. For a
            // non-compact 800.dp canvas, lane is (800.dp − 8·Space − 4·Space) / 3, and this lane
            // is also the drag threshold.
            val lane = (graphWidth - gap * 2) / 3
            // This static card is always drawn. The draggable copy sits on top of it at zIndex 2,
            // so dragging it reveals the original underneath.
            FlowCardView(stringResource(R.string.guide_flow_card1), storyPlan)
            // After a drop, the card shows the graph view meta. Before any action, it is
            // draggable. If a target was activated without a drop, no second card is drawn.
            if (dropped) {
                FlowCardView(stringResource(R.string.guide_flow_card1), graphView, null)
            } else if (!action) {
                DraggedCard(
                    title = stringResource(R.string.guide_flow_card1),
                    meta = storyPlan,
                    threshold = lane,
                    stage = stringResource(R.string.guide_flow_move_graph),
                ) {
                    dropped = true
                    action = true
                }
            }
            // Every target only sets action. That removes the draggable card without marking a
            // drop, so the status still shows the empty message.
            SceneTargets(
                autoActivate = false,
                onActivated = {},
                modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .width(if (compact) graphWidth else lane),
                compact = compact,
                targets =
                listOf(
                    ActionTarget(stringResource(R.string.guide_flow_start)) {
                        action = true
                        true
                    },
                    ActionTarget(stringResource(R.string.guide_brief_pin)) {
                        action = true
                        true
                    },
                    ActionTarget(stringResource(R.string.guide_story_open_views)) {
                        action = true
                        true
                    },
                    ActionTarget(stringResource(R.string.guide_graph_save_view)) {
                        action = true
                        true
                    },
                ),
            )
            // The tray sits at the top start, mirroring the targets at the top end; both are one
            // lane wide, or the whole graph width when compact.
            DraftTray(
                title = stringResource(R.string.guide_graph_draft),
                values = drafts,
                count = 0,
                modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .width(if (compact) graphWidth else lane)
                    .height(Space * 22),
            )
            Column(
                modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .width(graphWidth)
                    .padding(top = Space),
                verticalArrangement = Arrangement.spacedBy(Space),
            ) {
                // The polite live region is set only after a drop, so screen readers announce the
                // saved message but not the initial empty text.
                Text(
                    text = stringResource(if (dropped) R.string.guide_graph_saved else R.string.guide_graph_empty),
                    style = MaterialTheme.typography.bodySmall,
                    color = palette.Muted.color,
                    textAlign = TextAlign.Center,
                    modifier =
                    Modifier
                        .semantics {
                            if (dropped) {
                                liveRegion = LiveRegionMode.Polite
                            }
                        }
                        .testTag(StoryGraphDrop)
                        .clip(Radius.control)
                        .background(palette.Hover.color)
                        .border(Stroke, palette.Stroke.color, Radius.control)
                        .padding(Space * 2),
                )
                // The demo button makes the same state change as a completed drag, for users who
                // cannot perform the gesture.
                LanguageActionButton(
                    label = stringResource(R.string.guide_graph_demo),
                    enabled = true,
                    modifier = Modifier
                        .testTag(StoryGraphDrop)
                        .fillMaxWidth(),
                    onClick = {
                        dropped = true
                        action = true
                    },
                )
            }
        }
        // Shown after the canvas in the same PracticeLayout content, independent of the drop
        // state.
        FormatOutput(
            formatLabel = stringResource(R.string.label_format),
            outputLabel = stringResource(R.string.label_output),
            orderedDraft = 0,
        )
    }
}
