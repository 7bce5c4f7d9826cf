/*
 * Decides whether a thread awaits user approval, checking only that thread's operations first and
 * falling back to the turnStatus in its settings JSON.
 */
package com.alrerix.android.assistant

import org.json.JSONObject

fun awaitingApproval(
    thread: AssistantThread,
    operations: List<AssistantOperation>,
): Boolean {
    val threadOps = operations.filter { it.threadId == thread.id }
    // A waiting turn takes precedence over status markers and stored settings.
    if (threadOps.any { it.kind == "turn" && it.state == "waiting" }) return true
    // Any turn still pending or sending, or any status not done, means the thread is not awaiting
    // approval.
    if (threadOps.any {
            (it.kind == "turn" && it.state in setOf("pending", "sending")) ||
                (it.kind == "status" && it.state != "done")
        }
    ) return false
    // Unparseable settings give null, which makes the result false.
    return runCatching { JSONObject(thread.settings).optString("turnStatus") }.getOrNull() ==
        "awaiting_approval"
}
