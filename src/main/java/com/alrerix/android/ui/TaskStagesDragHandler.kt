/*
 * Turns a long-press drag on a stage row into a one-step reorder. Each drag delta adds to the
 * shared dy state. On release, the sign of the total picks the direction passed to reorder,
 * together with the enabled list, the stages array and the patch callback.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Long-press vertical drag: on release past 20dp, the stage is moved one step
 * in the drag's direction via [reorder].
 */
internal class TaskStagesDragHandler(
    private val dy: MutableFloatState,
    private val status: String,
    private val enabled: List<JSONObject>,
    private val stages: JSONArray,
    private val patch: (JSONObject) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { dy.floatValue = 0f },
            onDragEnd = {
                if (abs(dy.floatValue) > 20.dp.toPx()) {
                    // A downward total of 35dp gives 1 and an upward one gives -1. A total within
                    // 20dp either way, such as 15dp, moves nothing.
                    reorder(enabled, stages, patch, status, if (dy.floatValue > 0f) 1 else -1)
                }
            },
            onDrag = { change, drag ->
                change.consume()
                dy.floatValue += drag.y
            },
        )
    }
}

/**
 * Moves the stage [status] one step ([direction] -1 up, 1 down) among the [enabled] stages and
 * sends the project's whole stage list through [patch] with the enabled stages numbered anew in
 * their new order. A move past either end sends nothing.
 */
internal fun reorder(
    enabled: List<JSONObject>,
    stages: JSONArray,
    patch: (JSONObject) -> Unit,
    status: String,
    direction: Int,
) {
    val from = enabled.indexOfFirst { it.optString("status") == status }
    val to = from + direction
    if (from < 0 || to !in enabled.indices) return
    val order = enabled.map { it.optString("status") }.toMutableList().apply { add(to, removeAt(from)) }
    val next = JSONArray()
    for (i in 0 until stages.length()) {
        val stage = JSONObject(stages.getJSONObject(i).toString())
        val at = order.indexOf(stage.optString("status"))
        if (at >= 0) stage.put("order", at)
        next.put(stage)
    }
    patch(JSONObject().put("stageConfig", next))
}
