/*
 * Sorts session JSON objects chronologically by their numeric startedAt field.
 */
package com.alrerix.android.local

import org.json.JSONObject

/**
 * Orders session JSON objects by their `startedAt` value, oldest first.
 */
class SessionStartedAtComparator : Comparator<JSONObject> {
    /**
     * optLong yields 0 for a missing startedAt, so such sessions sort first.
     */
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(left.optLong("startedAt"), right.optLong("startedAt"))
}
