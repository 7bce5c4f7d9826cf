/*
 * Runs one blocking save on the IO dispatcher and turns an ordinary exception into a log entry
 * plus an optional error message.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the trial-start notice off the main thread; a failure is shown only while the generation is current. */
internal suspend fun AppViewModel.trialStartShown(generation: Long) {
    try {
        withContext(Dispatchers.IO) { AppViewModelTrialStartShownAck(this@trialStartShown)() }
    } catch (error: CancellationException) {
        // Rethrown first so cancellation is not swallowed by the broad catch below.
        throw error
    } catch (error: Exception) {
        Log.e("Account", "Trial start notice not saved", error)
        if (generation == noteGeneration) setError(ctx.getString(R.string.trial_notice_failed))
    }
}
