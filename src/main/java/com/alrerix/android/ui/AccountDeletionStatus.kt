/*
 * Asks Convex for the accountDeletion:status query result as a JSON object.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.ConvexClient
import org.json.JSONObject

suspend fun fetchAccountDeletionStatus(model: AppViewModel): JSONObject? =
    ConvexClient.queryObject(model.ctx, "accountDeletion:status")
