/*
 * Re-reads account usage on the IO dispatcher and applies it only while [generation] still matches
 * noteGeneration. Any other outcome leaves the view-model state alone. The usage, failure flag,
 * read time and reading flag are shared with the rest of AppViewModel.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.system.PlanNotice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Re-reads usage. Stale completions are ignored. */
internal suspend fun AppViewModel.refreshUsage(generation: Long) {
    try {
        // The claim read runs off the main thread. Only its results are applied back here.
        val claim = withContext(Dispatchers.IO) { readTrialClaim(this@refreshUsage) }
        val fresh = AccountUsage.parse(claim.usage)
        // The server's tariff is applied even when this read is stale.
        CreditTariff.server = fresh.tariff
        // A newer refresh has started, so this result is dropped. The finally block also skips
        // clearing usageReading.
        if (generation != noteGeneration) return
        usage = fresh
        usageFailed = false
        usageReadAt = System.currentTimeMillis()
        // A failed trial claim is reported to the user.
        if (claim.claimFailed) error = ctx.getString(R.string.trial_claim_failed)
        // The captured owner's credits are passed on to the plan notices.
        CaptureRuntime.owner(ctx)?.let {
            PlanNotice.creditsRead(ctx, it, fresh.remaining, fresh.used)
        }
        trialNotices(fresh, generation)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not reported as a usage failure.
        throw e
    } catch (e: Exception) {
        Log.e("Account", "Usage unavailable", e)
        if (generation == noteGeneration) usageFailed = true
    } finally {
        // usageReading is cleared only for the current generation, so the newer read keeps its
        // flag.
        if (generation == noteGeneration) usageReading = false
    }
}
