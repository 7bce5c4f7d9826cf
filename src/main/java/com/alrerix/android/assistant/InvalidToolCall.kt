package com.alrerix.android.assistant

import org.json.JSONObject

/**
 * A rejected tool call, carrying the result that describes it.
 */
internal class InvalidToolCall(val result: JSONObject) :
    IllegalArgumentException(result.optString("code"))
