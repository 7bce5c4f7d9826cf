/*
 * Turns a long-press drag on a home flow row into one of three outcomes: opening that flow,
 * showing a notice, or sending a manual reorder command. While dragging is true, the gesture
 * detector adds vertical movement into the shared delta state. When the drag ends, endDrag
 * converts that total into whole slots, resets both states, and then picks the outcome. The
 * reorder is computed over the full sorted list, so flows missing from the visible list keep their
 * places.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.tr
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

// Long-press + drag a flow vertically to reorder it among the visible flows.
// The drag delta is counted in `step` units; a release that rounds to zero steps
// opens the flow instead. The rounded step count offsets the flow's index in the
// visible list, clamped to the ends, and the resolved order is sent as
// crm:reorderFlows. Reordering only applies on the manual sort; other sorts show
// the Elige el orden Manual notice instead.
internal class FlowHomeReorderDrag(
    private val haptics: HapticFeedback,
    private val delta: MutableFloatState,
    private val dragging: MutableState<Boolean>,
    private val state: FlowsState,
    private val flow: FlowRecord,
    private val visible: List<FlowRecord>,
    private val sorted: List<FlowRecord>,
    private val actions: FlowActions,
    private val step: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * Cancel only resets the delta and dragging states, while a normal end runs endDrag, which may
     * open, notify or reorder.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                delta.floatValue = 0f
                dragging.value = true
            },
            onDragEnd = { endDrag() },
            onDragCancel = {
                delta.floatValue = 0f
                dragging.value = false
            },
            onDrag = { change, offset ->
                change.consume()
                delta.floatValue = delta.floatValue + offset.y
            },
        )
    }

    private fun endDrag() {
        // A step of zero or less gives zero slots, so the release opens the flow. round ties to
        // even, so a 60 px drag over a 40 px step gives 2 slots.
        val slots = if (step.floatValue > 0f) round(delta.floatValue / step.floatValue).toInt() else 0
        // Both states are reset before branching, so every exit leaves the row undragged.
        delta.floatValue = 0f
        dragging.value = false
        if (slots == 0) {
            state.flowId = flow.id
            state.sheet = FlowSheet.Flow
            return
        }
        if (state.listSort != "manual") {
            state.notice = tr("Elige el orden Manual para mover flujos", "Choose Manual order to move flows")
            return
        }
        val source = visible.indexOfFirst { it.id == flow.id }
        // Example: with source 1, 2 slots and four visible flows, the target is 3. A drag of 5
        // slots also clamps to 3.
        val target = (source + slots).coerceIn(0, visible.lastIndex)
        if (target == source) return
        val anchor = visible[target].id
        // indexOf(anchor) runs after the removal, so the flow lands just after the anchor when
        // moving down and just before it when moving up.
        val ordered = sorted.map { it.id }.toMutableList().apply {
            remove(flow.id)
            add(indexOf(anchor) + if (target > source) 1 else 0, flow.id)
        }
        actions.command("flow", flow.id, "crm:reorderFlows", JSONObject().put("orderedIds", JSONArray(ordered)), null)
    }
}
