/*
 * Reorders a checklist item by long-press dragging. The vertical movement adds up in the shared
 * float state, and on release a drag beyond 20 pixels swaps the item with its neighbour and saves
 * the whole list through saveChecklistField.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.alrerix.android.flows.FlowRecord
import java.util.Collections
import kotlin.math.abs
import org.json.JSONObject

internal class FlowChecklistDragHandler(private val dragState: MutableFloatState, private val items: List<JSONObject>, private val i: Int, private val s: FlowsState, private val card: FlowRecord, private val actions: FlowActions, private val field: JSONObject) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() = detectDragGesturesAfterLongPress(

        onDragStart = { dragState.floatValue = 0f },

        onDragEnd = {

            // A drag past the threshold moves the item one step up or down
            if (abs(dragState.floatValue) > 20f) {

                // The swap is done on a new copy, so the caller's items list stays as it was.
                val arr = items.toMutableList()

                // A positive total means a downward drag, so i swaps with i+1. coerceIn keeps the
                // target in range: dragging down the last of 3 items (i=2) gives target 2, which
                // swaps with itself and leaves the order unchanged.
                Collections.swap(arr, i, (i + if (dragState.floatValue > 0) 1 else -1).coerceIn(0, arr.lastIndex))

                saveChecklistField(s, card, actions, field, arr)

            }

        }) { change, drag ->

        change.consume()

        // Adding each drag.y gives the net vertical offset since onDragStart reset it to 0.
        dragState.floatValue = dragState.floatValue + drag.y

    }

}
