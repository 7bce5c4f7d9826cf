/*
 * Reads the trial claim state through the view model's context.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.TrialClaim

suspend fun readTrialClaim(model: AppViewModel): TrialClaim.Read =
    TrialClaim.read(model.ctx)
