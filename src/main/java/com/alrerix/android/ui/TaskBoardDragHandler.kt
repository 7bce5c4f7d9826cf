/*
 * Maps a long-press drag on a task card to either a lane change or a reorder within the lane, and
 * records undo details in the shared TasksState. Horizontal and vertical offsets build up in dx
 * and dy and are judged only when the finger lifts.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.TaskItem
import org.json.JSONObject
import kotlin.math.abs

internal class TaskBoardDragHandler(
    private val dx: MutableFloatState,
    private val dy: MutableFloatState,
    private val laneIndex: Int,
    private val lanes: List<String>,
    private val action: (TaskAction) -> Unit,
    private val task: TaskItem,
    private val state: TasksState,
    private val laneMoves: Map<String, String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { dx.floatValue = 0f; dy.floatValue = 0f },
            onDragEnd = {
                when {
                    // The horizontal check runs first, so a drag past 60dp moves the task one lane
                    // even if dy is also large.
                    abs(dx.floatValue) > 60.dp.toPx() -> {
                        val direction = if (dx.floatValue > 0f) 1 else -1
                        // The index is clamped to the lane list, so dragging left from lane 0
                        // resolves to lane 0 again and patches the same status.
                        val index = (laneIndex + direction).coerceIn(0, lanes.lastIndex)
                        action(TaskAction("patch", setOf(task.id), JSONObject().put("status", lanes[index])))
                        // Undo is set up as a lane move for this task, with text looked up by the
                        // new lane name; a missing entry gives an empty string.
                        state.undo = setOf(task.id); state.undoOrder = false; state.undoProject = false
                        state.undoText = laneMoves[lanes[index]].orEmpty()
                    }

                    // This branch is reached only when dx stayed within 60dp; a 20dp vertical
                    // threshold then reorders the task within the selected project.
                    abs(dy.floatValue) > 20.dp.toPx() -> {
                        action(
                            TaskAction(
                                "reorderTask", setOf(task.id),
                                JSONObject().put("direction", if (dy.floatValue > 0f) 1 else -1)
                                    .put("selection", state.project),
                            )
                        )
                        // Marks the undo as an order change with no message.
                        state.undo = setOf(task.id); state.undoOrder = true
                        state.undoProject = false; state.undoText = ""
                    }
                }
            },
        ) { change, drag ->
            change.consume()
            dx.floatValue += drag.x
            dy.floatValue += drag.y
        }
    }
}
