package com.alrerix.android.ui

import org.json.JSONObject

/** The Trash bin's state: the deleted flows and cards, display names by id,
 *  [refused] entries by id, whether a load is running, and the failure message
 *  if the load failed. */
data class FlowTrash(
    val flows: List<JSONObject> = emptyList(),
    val cards: List<JSONObject> = emptyList(),
    val names: Map<String, String> = emptyMap(),
    val refused: Map<String, String> = emptyMap(),
    val loading: Boolean = false,
    val failed: String? = null,
)
