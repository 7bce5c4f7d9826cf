package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Transient inspector state kept in process memory: which field is being watched,
 * the record contexts and other field paths per model, and a pending save request.
 */
internal object InspectorAssistant {
    /** Field path being watched, or null when nothing is. */
    var watching by mutableStateOf<String?>(null)
    /** modelId -> record context. */
    val contexts = mutableStateMapOf<String, JSONObject>()
    /** modelId -> other field paths. */
    val others = mutableStateMapOf<String, List<String>>()
    /** Pending save request: a key and the callback that receives the saved record. */
    var saveRequest by mutableStateOf<Pair<String, (JSONObject) -> Unit>?>(null)
}
