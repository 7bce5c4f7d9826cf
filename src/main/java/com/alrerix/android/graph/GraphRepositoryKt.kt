/*
 * Shared helpers for graph loading: graphFailure maps an exception to a GraphFailure kind, and the
 * JSON extensions read arrays and strings leniently. They treat a null array as empty and skip
 * entries of the wrong type.
 */
@file:JvmName("GraphRepositoryKt")

package com.alrerix.android.graph

import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.SessionManager
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

// Classifies a failure as network, session or other, following the cause chain.
fun graphFailure(error: Throwable): GraphFailure = when {
    error is IOException -> GraphFailure.Network
    error is ConvexClient.NotSignedInException -> GraphFailure.Session
    error is SessionManager.SessionExpiredException -> GraphFailure.Session
    // Recurses into the cause until a case matches or the cause is null; a cause that points at
    // itself stops here and yields Other.
    error.cause != null && error.cause !== error -> graphFailure(error.cause!!)
    else -> GraphFailure.Other
}

internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

/**
 * Returns null for an explicit JSON null, a missing key or an empty string.
 */
internal fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).takeIf(String::isNotEmpty)

internal fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { opt(it) as? String }
}
