/*
 * Passes the JSON result to the caller's callback unchanged.
 */
package com.alrerix.android.ui

import org.json.JSONObject

internal fun deliverEnvelope(callback: (JSONObject) -> Unit, result: JSONObject) {
    callback(result)
}
