/*
 * Orders operation/JSON pairs by the JSON's seq, ascending; a missing or non-numeric seq counts as
 * 0.
 */
package com.alrerix.android.assistant

import kotlin.comparisons.compareValues
import org.json.JSONObject

private class StatusesSeqComparator : Comparator<Pair<AssistantOperation, JSONObject>> {
    override fun compare(a: Pair<AssistantOperation, JSONObject>, b: Pair<AssistantOperation, JSONObject>) =
        compareValues(a.second.optLong("seq"), b.second.optLong("seq"))
}
