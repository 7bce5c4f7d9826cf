/*
 * Builds the JSON messages the live query sends, plus the sync endpoint address derived from an
 * http or https base. Each message is a fresh JSONObject stamped with its type; the query set goes
 * from version 0 to 1 because only one change is ever sent.
 */
package com.alrerix.android.net

import org.json.JSONArray
import org.json.JSONObject

object ConvexSyncProtocol {
    const val VERSION = "1.39.1"

    fun url(base: String): String {
        // An https base becomes wss and an http base ws; trailing slashes are trimmed so the
        // appended path never doubles a slash.
        val root = base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://").trimEnd('/')
        return "$root/api/$VERSION/sync"
    }

    fun connect(sessionId: String, connectionCount: Int, lastCloseReason: String?) =
        JSONObject().put("type", "Connect").put("sessionId", sessionId)
            .put("connectionCount", connectionCount)
            .put("lastCloseReason", lastCloseReason ?: JSONObject.NULL)
            .put("clientTs", System.currentTimeMillis())

    fun authenticate(token: String) = JSONObject().put("type", "Authenticate")
        .put("baseVersion", 0).put("tokenType", "User").put("value", token)

    fun subscribe(path: String, args: JSONObject) = JSONObject().put("type", "ModifyQuerySet")
        .put("baseVersion", 0).put("newVersion", 1)
        .put(
            "modifications",
            JSONArray().put(
                JSONObject().put("type", "Add").put("queryId", 0)
                    .put("udfPath", path).put("args", JSONArray().put(args)),
            ),
        )
}
