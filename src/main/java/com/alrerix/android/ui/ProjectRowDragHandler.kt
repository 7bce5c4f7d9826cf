/*
 * Turns a long-press vertical drag on a project row into either a plain callback or a reorder
 * request. The running offset lives in the shared dragY state: it is reset on start, summed on
 * each move, and read on release.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.TaskProject
import org.json.JSONObject
import kotlin.math.abs

internal class ProjectRowDragHandler(
    private val projects: List<TaskProject>,
    private val id: String,
    private val dragY: MutableFloatState,
    private val mirror: Boolean,
    private val actions: () -> Unit,
    private val action: (TaskAction) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val ids = projects.map { p -> p.id }
        // Rows whose id is not among the projects get no drag handling at all.
        if (!ids.contains(id)) return
        detectDragGesturesAfterLongPress(
            onDragStart = { dragY.floatValue = 0f },
            onDragEnd = {
                if (mirror || abs(dragY.floatValue) <= 24.dp.toPx()) {
                    // A mirrored row, or a drag of 24dp or less in either direction, falls back to
                    // actions() instead of reordering.
                    actions()
                } else {
                    // The sign picks the step, so releasing at dragY = -40dp sends direction -1
                    // (one place up).
                    action(
                        TaskAction(
                            "reorderProject", setOf(id),
                            JSONObject().put("direction", if (dragY.floatValue > 0f) 1 else -1),
                        )
                    )
                }
            },
        ) { change, drag ->
            change.consume()
            dragY.floatValue += drag.y
        }
    }
}
