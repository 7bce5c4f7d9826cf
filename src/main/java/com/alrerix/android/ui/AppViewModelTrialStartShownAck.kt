package com.alrerix.android.ui

import com.alrerix.android.net.ConvexClient

internal class `AppViewModelTrialStartShownAck`(
    private val `viewModel`: AppViewModel,
) {
  /**
   * Calls the trials:acknowledgeStart mutation through ConvexClient and returns its raw string
   * result.
   */
  suspend operator fun `invoke`(): String? = ConvexClient.callString(viewModel.ctx, "mutation", "trials:acknowledgeStart")
}
