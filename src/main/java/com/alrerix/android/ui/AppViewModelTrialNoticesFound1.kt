/*
 * Queries trials:startNotice through ConvexClient with the view model's context, returning the
 * JSON object or null.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.ConvexClient
import org.json.JSONObject

private class `AppViewModelTrialNoticesFound1`(
    private val `viewModel`: AppViewModel,
) {
  suspend operator fun `invoke`(): JSONObject? = ConvexClient.queryObject(viewModel.ctx, "trials:startNotice")
}
