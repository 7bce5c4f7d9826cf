/*
 * A JSON reader that turns missing, null or blank strings into null, and a back step that falls
 * back to reloading.
 */
package com.alrerix.android.meeting

import org.json.JSONObject

/** The string under [name], or null when it is missing, null or blank. */
fun JSONObject.code(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

/** Goes back in the meeting page; when that is not possible, calls [reload]. True when it went back. */
fun returnToMeeting(engine: MeetingEngine?, reload: () -> Unit): Boolean {
    val back = engine?.goBack() == true
    if (!back) reload()
    return back
}
