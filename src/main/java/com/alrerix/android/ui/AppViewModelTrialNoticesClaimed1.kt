/*
 * Calls the trials:acknowledgeEnd mutation through ConvexClient with the view model's context and
 * returns its string result.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.ConvexClient

private class `AppViewModelTrialNoticesClaimed1`(
    private val `viewModel`: AppViewModel,
) {
  suspend operator fun `invoke`(): String? = ConvexClient.callString(viewModel.ctx, "mutation", "trials:acknowledgeEnd")
}
