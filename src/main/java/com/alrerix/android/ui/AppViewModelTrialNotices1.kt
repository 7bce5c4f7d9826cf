/*
 * Either acknowledges a trial's end or fetches its start notice for an account, doing the network
 * call on the IO dispatcher. Results and errors apply only if the note generation is unchanged.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.system.PlanNotice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class `AppViewModelTrialNotices1`(
    private val `asksEnd`: Boolean,
    private val `viewModel`: AppViewModel,
    private val `account`: String,
    private val `generation`: Long,
) {
  suspend operator fun `invoke`() {
run {
                    try {
if (asksEnd) {
// The account is recorded as asked before the call, so it stays recorded even when the call fails.
viewModel.trialEndAskedFor = account
val claimed = withContext(Dispatchers.IO) { ConvexClient.callString(viewModel.ctx, "mutation", "trials:acknowledgeEnd") }
// Only the exact string "true" counts as a successful claim.
if (claimed == "true" && generation == viewModel.noteGeneration) {
viewModel.trialEnded = true
PlanNotice.trialEnded(viewModel.ctx)
}
} else {
viewModel.trialStartAskedFor = account
val notice = withContext(Dispatchers.IO) { ConvexClient.queryObject(viewModel.ctx, "trials:startNotice") }
if (generation == viewModel.noteGeneration) {
// When parse returns null, the current trialStart is kept.
TrialStart.parse(notice)?.let { viewModel.trialStart = it }
}
}
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
Log.e("Account", "Trial notice unavailable", error)
// Failures on either branch share one generic message.
if (generation == viewModel.noteGeneration) viewModel.error = viewModel.ctx.getString(R.string.trial_notice_failed)
                    }
}
  }
}
