package com.alrerix.android.assistant

import org.json.JSONObject

/**
 * A rejected tool call, carrying the result that describes it.
 */
private class InvalidToolCall(val result: JSONObject) :
    IllegalArgumentException(result.optString("code"))
