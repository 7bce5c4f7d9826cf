/*
 * Stores the id and requested JSON as one pair, replacing any earlier value.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun captureHostNoVoice(
    id: String,
    requested: JSONObject,
    noVoice: MutableState<Pair<String, JSONObject>?>
) {
    noVoice.value = id to requested
}
